/*
 * Represents the failure outcomes of the retrieve step as five nested subclasses that are both
 * Parcelable and FailureReason. This is a narrower set than the refund reasons, with no Cancelled,
 * amount or expiry cases. Each subclass parcels as a single placeholder int that is read back and
 * ignored, and a new instance is rebuilt through that subclass's own CREATOR. The reason label
 * exists only to build the toString text.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Only the nested subclasses can call the private constructor, and reason is not parceled, so an
 * unparcelled value gets its label back from its own class.
 */
sealed class PayPalQrcRetrieveFailureReason private constructor(private val reason: String) : Parcelable, FailureReason {

    class NotAuthenticated : PayPalQrcRetrieveFailureReason("NotAuthenticated") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Keep this one write in step with the one read in createFromParcel so that later
            // values in a shared parcel stay aligned.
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

    class NotAuthorized : PayPalQrcRetrieveFailureReason("NotAuthorized") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel): NotAuthorized {
                // Reads back the placeholder without checking its value, then returns a new
                // NotAuthorized.
                parcel.readInt()
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }
    }

    class NotFound : PayPalQrcRetrieveFailureReason("NotFound") {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        /**
         * The static CREATOR of this nested NotFound is separate from the refund NotFound's, so a
         * parcel written by one type is never read back as the other.
         */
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

    class TechnicalError : PayPalQrcRetrieveFailureReason("TechnicalError") {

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
                // Returns an array of nulls of the requested size, as the Parcelable.Creator
                // contract expects when typed arrays are unparceled.
                return arrayOfNulls(size)
            }
        }
    }

    class NetworkError : PayPalQrcRetrieveFailureReason("NetworkError") {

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
     * Joins the prefix with the label, so NetworkError().toString() yields
     * PayPalQrcRetrieveFailureReason#NetworkError, which is distinct from the refund NetworkError
     * text.
     */
    override fun toString(): String = "PayPalQrcRetrieveFailureReason#$reason"
}
