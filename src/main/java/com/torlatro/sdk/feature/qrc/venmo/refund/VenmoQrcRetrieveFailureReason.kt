/*
 * Defines the closed set of five retrieve failure outcomes, each a field-free nested subclass that
 * is Parcelable and typed as FailureReason. It follows the same scheme as
 * VenmoQrcRefundFailureReason: each subclass writes a single int, its CREATOR reads that int and
 * returns a new instance, and toString joins a fixed prefix with the subclass name. Because the
 * class is sealed, an exhaustive when over it covers these five cases rather than the twelve
 * refund ones.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Only the nested subclasses can call the private constructor; each supplies its literal name,
 * which is stored in the toString property.
 */
public sealed class VenmoQrcRetrieveFailureReason private constructor(private val toString: String) : Parcelable,
    FailureReason {

    /**
     * For NotFound this yields VenmoQrcRetrieveFailureReason#NotFound, which differs from the
     * refund NotFound text only in its prefix.
     */
    override fun toString(): String = "VenmoQrcRetrieveFailureReason#".plus(this.toString)

    public class NotAuthenticated : VenmoQrcRetrieveFailureReason("NotAuthenticated") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // One int per instance; the value carries no per-subclass data.
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<NotAuthenticated> = object : Parcelable.Creator<NotAuthenticated> {
                override fun createFromParcel(parcel: Parcel): NotAuthenticated {
                    // Read and discarded so the parcel position moves past this subclass's int.
                    parcel.readInt()
                    return NotAuthenticated()
                }
                override fun newArray(size: Int) = arrayOfNulls<NotAuthenticated>(size)
            }
        }
    }

    public class NotAuthorized : VenmoQrcRetrieveFailureReason("NotAuthorized") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<NotAuthorized> = object : Parcelable.Creator<NotAuthorized> {
                override fun createFromParcel(parcel: Parcel): NotAuthorized {
                    parcel.readInt()
                    return NotAuthorized()
                }
                override fun newArray(size: Int) = arrayOfNulls<NotAuthorized>(size)
            }
        }
    }

    /**
     * Unrelated to the refund NotFound despite the shared name; an is-check against one never
     * matches the other.
     */
    public class NotFound : VenmoQrcRetrieveFailureReason("NotFound") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<NotFound> = object : Parcelable.Creator<NotFound> {
                override fun createFromParcel(parcel: Parcel): NotFound {
                    parcel.readInt()
                    return NotFound()
                }
                override fun newArray(size: Int) = arrayOfNulls<NotFound>(size)
            }
        }
    }

    public class TechnicalError : VenmoQrcRetrieveFailureReason("TechnicalError") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<TechnicalError> = object : Parcelable.Creator<TechnicalError> {
                override fun createFromParcel(parcel: Parcel): TechnicalError {
                    parcel.readInt()
                    return TechnicalError()
                }
                override fun newArray(size: Int) = arrayOfNulls<TechnicalError>(size)
            }
        }
    }

    /**
     * The last retrieve case; like the rest, it is rebuilt from a parcel as a new object each
     * time.
     */
    public class NetworkError : VenmoQrcRetrieveFailureReason("NetworkError") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<NetworkError> = object : Parcelable.Creator<NetworkError> {
                override fun createFromParcel(parcel: Parcel): NetworkError {
                    parcel.readInt()
                    return NetworkError()
                }
                override fun newArray(size: Int) = arrayOfNulls<NetworkError>(size)
            }
        }
    }
}
