/*
 * Represents the ways a PayPal QR-code refund can end without success, as a closed set of nested
 * subclasses that are both Parcelable and FailureReason, so a result can be passed through an
 * Android Parcel. No subclass carries data. Its reason label is a fixed literal given to the
 * private constructor and is used only by toString. Parceling writes one placeholder int, and
 * unparceling reads one int and builds a new instance. The concrete type therefore comes entirely
 * from which subclass's CREATOR the reader uses.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * The private constructor lets only the nested subclasses below extend this type, so a when over
 * it can be exhaustive. The reason value is never written to the parcel; after unparceling it is
 * restored from the subclass's own literal.
 */
sealed class PayPalQrcRefundFailureReason private constructor(private val reason: String) : Parcelable, FailureReason {

    /**
     * Each subclass is a class rather than an object, so every construction, including every
     * unparcel, yields a distinct instance instead of a shared singleton.
     */
    class Cancelled : PayPalQrcRefundFailureReason("Cancelled") {

        /**
         * Returning 0 tells the Parcelable framework that this object's parcel holds no file
         * descriptors.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The 1 is only a placeholder that createFromParcel reads and discards. This single
            // write must stay paired with the single read there, or any data written after this
            // object in the same parcel would be read from the wrong position.
            parcel.writeInt(1)
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Android looks
         * up to unparcel a Parcelable. Each subclass has its own, so the class recorded by the
         * writer decides which type comes back.
         */
        companion object CREATOR : Parcelable.Creator<Cancelled> {
            override fun createFromParcel(parcel: Parcel): Cancelled {
                // Consumes the placeholder int without checking it, so a stray 0 or any other int
                // still produces a Cancelled.
                parcel.readInt()
                return Cancelled()
            }

            override fun newArray(size: Int): Array<Cancelled?> {
                // Returns an array of nulls of the requested length, so newArray(3) gives three
                // null slots for the framework to fill when it reads a typed array.
                return arrayOfNulls(size)
            }
        }
    }

    class NotAuthenticated : PayPalQrcRefundFailureReason("NotAuthenticated") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthenticated> {
            override fun createFromParcel(parcel: Parcel): NotAuthenticated {
                parcel.readInt()
                return NotAuthenticated()
            }

            override fun newArray(size: Int): Array<NotAuthenticated?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotAuthorized : PayPalQrcRefundFailureReason("NotAuthorized") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel): NotAuthorized {
                parcel.readInt()
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Uses the same parcel layout as every other subclass here: one placeholder int written and
     * one read back, so changing one subclass's format alone would not affect the others.
     */
    class AlreadyRefunded : PayPalQrcRefundFailureReason("AlreadyRefunded") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(parcel: Parcel): AlreadyRefunded {
                parcel.readInt()
                return AlreadyRefunded()
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotFound : PayPalQrcRefundFailureReason("NotFound") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(parcel: Parcel): NotFound {
                parcel.readInt()
                return NotFound()
            }

            override fun newArray(size: Int): Array<NotFound?> {
                return arrayOfNulls(size)
            }
        }
    }

    class AmountTooHigh : PayPalQrcRefundFailureReason("AmountTooHigh") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(parcel: Parcel): AmountTooHigh {
                parcel.readInt()
                return AmountTooHigh()
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The label passed to the constructor matches the class name, which is what makes toString
     * name the subclass. Renaming the class does not update this string.
     */
    class PartialRefundNotSupported : PayPalQrcRefundFailureReason("PartialRefundNotSupported") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(parcel: Parcel): PartialRefundNotSupported {
                parcel.readInt()
                return PartialRefundNotSupported()
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> {
                return arrayOfNulls(size)
            }
        }
    }

    class InsufficientFunds : PayPalQrcRefundFailureReason("InsufficientFunds") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(parcel: Parcel): InsufficientFunds {
                parcel.readInt()
                return InsufficientFunds()
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> {
                return arrayOfNulls(size)
            }
        }
    }

    class RefundExpired : PayPalQrcRefundFailureReason("RefundExpired") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(parcel: Parcel): RefundExpired {
                parcel.readInt()
                return RefundExpired()
            }

            override fun newArray(size: Int): Array<RefundExpired?> {
                return arrayOfNulls(size)
            }
        }
    }

    class TechnicalError : PayPalQrcRefundFailureReason("TechnicalError") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel): TechnicalError {
                parcel.readInt()
                return TechnicalError()
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NetworkError : PayPalQrcRefundFailureReason("NetworkError") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel): NetworkError {
                parcel.readInt()
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Failed is a separate subclass alongside the more specific reasons, so a when that lists
     * cases must name it explicitly or fall back to else.
     */
    class Failed : PayPalQrcRefundFailureReason("Failed") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel): Failed {
                parcel.readInt()
                return Failed()
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Joins a fixed prefix with the subclass label, so NotFound().toString() yields
     * PayPalQrcRefundFailureReason#NotFound. The prefix differs from the retrieve reasons' prefix,
     * so the two NotFound types can be told apart in text output.
     */
    override fun toString(): String = "PayPalQrcRefundFailureReason#$reason"
}
