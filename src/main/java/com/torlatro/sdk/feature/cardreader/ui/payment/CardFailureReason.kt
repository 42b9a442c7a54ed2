/*
 * Defines the closed set of card payment failure reasons, each Parcelable so it can travel in a
 * Bundle or Intent. Five variants carry no data: they write nothing, and their CREATOR builds a
 * fresh instance without reading the parcel. TechnicalError writes its description and then its
 * optional transaction id, and reads them back in the same order. No variant overrides equals, so
 * two instances of the same reason compare unequal with ==, and callers should test with is.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

sealed class CardFailureReason : FailureReason {

    class IllegalArguments : CardFailureReason() {
        /**
         * Nothing is written, because createFromParcel rebuilds this reason from its type alone;
         * the other data-free variants below do the same.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(parcel: Parcel) = IllegalArguments()

            override fun newArray(size: Int) = arrayOfNulls<IllegalArguments>(size)
        }
    }

    class NotAuthorized : CardFailureReason() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel) = NotAuthorized()

            override fun newArray(size: Int) = arrayOfNulls<NotAuthorized>(size)
        }
    }

    class AboveMaximum : CardFailureReason() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(parcel: Parcel) = AboveMaximum()

            override fun newArray(size: Int) = arrayOfNulls<AboveMaximum>(size)
        }
    }

    class BelowMinimum : CardFailureReason() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(parcel: Parcel) = BelowMinimum()

            override fun newArray(size: Int) = arrayOfNulls<BelowMinimum>(size)
        }
    }

    class NetworkError : CardFailureReason() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel) = NetworkError()

            override fun newArray(size: Int) = arrayOfNulls<NetworkError>(size)
        }
    }

    /**
     * description is private and shows up only through toString and the parcel, while
     * transactionId defaults to null when the failure has none.
     */
    class TechnicalError(
        private val description: String,
        val transactionId: String? = null,
    ) : CardFailureReason() {
        override fun describeContents(): Int = 0

        /**
         * The write order must match createFromParcel, which reads description first and
         * transactionId second.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(description)
            parcel.writeString(transactionId)
        }

        /**
         * With no id this gives, for example, "TechnicalError[null, description=timeout]".
         */
        override fun toString(): String {
            return "TechnicalError[$transactionId, description=$description]"
        }

        /**
         * The creator's type is nullable so that createFromParcel can report an unreadable parcel
         * as null.
         */
        companion object CREATOR : Parcelable.Creator<TechnicalError?> {
            override fun createFromParcel(parcel: Parcel?): TechnicalError? {
                if (parcel == null) return null
                // If the description reads back as null, the elvis return hands back null instead
                // of a TechnicalError, while a null transactionId is kept as it is.
                return TechnicalError(parcel.readString() ?: return null, parcel.readString())
            }

            override fun newArray(size: Int) = arrayOfNulls<TechnicalError>(size)
        }
    }
}
