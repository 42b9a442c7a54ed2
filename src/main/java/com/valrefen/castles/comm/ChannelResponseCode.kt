/*
 * Models raw integer status codes from the channel as a sealed hierarchy with one branch per kind
 * of operation: simple calls, magnetic stripe reads, contactless reads and contact reads. The
 * companion's Int extensions match known codes to a specific subclass and send any other code to
 * that branch's Error, which carries the caller's message. Every case keeps the original integer
 * in value, so printFormat renders the code whichever case was chosen. Callers pick the lift that
 * matches the operation they ran, because the same integer means different things in different
 * branches.
 */
package com.valrefen.castles.comm

import com.valrefen.castles.printFormat

/**
 * The possible response codes given by the Channel implementation.
 */
sealed class ChannelResponseCode(open val value: Int) {

    /**
     * Some response codes are handled exactly the same.
     */
    sealed class SimpleResponseCode(override val value: Int) : ChannelResponseCode(value) {
        class Success(override val value: Int) : SimpleResponseCode(value)
        /**
         * Error cases implement IError, so the message given when the code is lifted stays
         * attached to that code.
         */
        class Error(override val value: Int, override val errorMessage: String) : SimpleResponseCode(value), IError
    }

    /**
     * The codes of a magnetic stripe read.
     */
    sealed class MsrReadCode(override val value: Int) : ChannelResponseCode(value) {
        class Success(override val value: Int) : MsrReadCode(value)
        class NoSwipe(override val value: Int) : MsrReadCode(value)
        class Error(override val value: Int, override val errorMessage: String) : MsrReadCode(value), IError
    }

    /**
     * The codes of a contactless read.
     */
    sealed class ContactlessReadCode(override val value: Int) : ChannelResponseCode(value) {
        class Success(override val value: Int) : ContactlessReadCode(value)
        class ProceedToNextRead(override val value: Int) : ContactlessReadCode(value)
        class SeePhone(override val value: Int) : ContactlessReadCode(value)
        class GeneralFailure(override val value: Int) : ContactlessReadCode(value)
        class FatalError(override val value: Int) : ContactlessReadCode(value)
        class FallForwardRequested(override val value: Int) : ContactlessReadCode(value)
        class Error(override val value: Int, override val errorMessage: String) : ContactlessReadCode(value), IError
    }

    /**
     * The codes of a contact (chip) read.
     */
    sealed class ContactReadCode(override val value: Int) : ChannelResponseCode(value) {
        class Success(override val value: Int) : ContactReadCode(value)
        class CardBlocked(override val value: Int) : ContactReadCode(value)
        class BadInsert(override val value: Int) : ContactReadCode(value)
        class BrandNotPresent(override val value: Int) : ContactReadCode(value)
        class Error(override val value: Int, override val errorMessage: String) : ContactReadCode(value), IError
    }

    /**
     * Delegates to the Int printFormat extension imported from the castles package, so every case
     * prints its raw code in the same way.
     */
    fun printFormat(): String {
        return value.printFormat()
    }

    companion object {

        /**
         * Without a distinct JVM name this wrapper would clash with the extension of the same
         * Kotlin name, since both compile to a method taking an Int and a String.
         */
        @JvmName("liftToMsrReadCodeOf")
        fun liftToMsrReadCode(code: Int, errorMessage: String) = code.liftToMsrReadCode(errorMessage)

        @JvmName("liftToContactlessReadCodeOf")
        fun liftToContactlessReadCode(code: Int, errorMessage: String) = code.liftToContactlessReadCode(errorMessage)

        /**
         * Only 0 gives Success and 0x61000007 gives NoSwipe; any other value, such as 5, gives
         * Error(5, errorMessage).
         */
        fun Int.liftToMsrReadCode(errorMessage: String): MsrReadCode {
            return when (this) {
                0 -> MsrReadCode.Success(this)
                0x61000007 -> MsrReadCode.NoSwipe(this)
                else -> MsrReadCode.Error(this, errorMessage)
            }
        }

        fun Int.liftToContactlessReadCode(errorMessage: String): ContactlessReadCode {
            // Matches exact values, and several codes share a case: three give ProceedToNextRead
            // and two give FallForwardRequested. Any unlisted value, such as 1, becomes Error
            // carrying the supplied message.
            return when (this) {
                -0x5FFFFFFF -> ContactlessReadCode.Success(this)
                -0x7FFFFFE0 -> ContactlessReadCode.ProceedToNextRead(this)
                -0x7FFFFFDF -> ContactlessReadCode.ProceedToNextRead(this)
                -0x5FFFFF0E -> ContactlessReadCode.ProceedToNextRead(this)
                -0x5FFFFF1C -> ContactlessReadCode.SeePhone(this)
                -0x5FFFFF18 -> ContactlessReadCode.FallForwardRequested(this)
                -0x5FFFFF17 -> ContactlessReadCode.FallForwardRequested(this)
                -0x5FFFFF01 -> ContactlessReadCode.GeneralFailure(this)
                0x00000000 -> ContactlessReadCode.FatalError(this)
                else -> ContactlessReadCode.Error(this, errorMessage)
            }
        }

        /**
         * Unlike the other lifts, the message defaults to "Unknown error", and the companion has
         * no plain-call wrapper for it. Three codes map to CardBlocked. For example, 0x1404 gives
         * BadInsert and 7 gives Error(7, "Unknown error").
         */
        fun Int.liftToContactReadCode(errorMessage: String = "Unknown error"): ContactReadCode {
            return when (this) {
                0x00000000 -> ContactReadCode.Success(this)
                0x00000009 -> ContactReadCode.CardBlocked(this)
                0x0000000C -> ContactReadCode.CardBlocked(this)
                0x00001007 -> ContactReadCode.CardBlocked(this)
                0x00000102 -> ContactReadCode.BrandNotPresent(this)
                0x00001404 -> ContactReadCode.BadInsert(this)
                else -> ContactReadCode.Error(this, errorMessage)
            }
        }
    }
}
