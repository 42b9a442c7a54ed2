/*
 * Defines the closed set of twelve refund failure outcomes, each a nested subclass that can be
 * passed between Android components as a Parcelable and is typed as FailureReason. No subclass
 * carries data: writeToParcel stores one int, and each CREATOR reads that int back and builds a
 * fresh instance, so a round trip gives the same subclass but a new object. The sealed parent
 * holds the label that toString uses. Because the hierarchy is sealed, an exhaustive when over it
 * must name all twelve subclasses, and adding one breaks such expressions until the new case is
 * handled.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * The private constructor lets only the nested subclasses extend the class; each passes its own
 * simple name as the label, and the property named toString holds it apart from the toString()
 * function below.
 */
public sealed class VenmoQrcRefundFailureReason private constructor(private val toString: String) : Parcelable,
    FailureReason {

    /**
     * this.toString reads the label property, not the function, so Cancelled prints as
     * VenmoQrcRefundFailureReason#Cancelled.
     */
    override fun toString(): String = "VenmoQrcRefundFailureReason#".plus(this.toString)

    /**
     * Carries no fields, so its whole parcel form is the single int written below.
     */
    public class Cancelled : VenmoQrcRefundFailureReason("Cancelled") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Every subclass writes this same int, so the payload does not identify the subclass;
            // Parcel.writeParcelable stores the class name, and that is how the matching CREATOR
            // is found on read.
            dest.writeInt(1)
        }

        // Zero means the parcel holds no file descriptors.
        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<Cancelled> = object : Parcelable.Creator<Cancelled> {
                override fun createFromParcel(parcel: Parcel): Cancelled {
                    // The value is discarded, but reading it moves the parcel position past what
                    // writeToParcel wrote, which keeps any later reads aligned.
                    parcel.readInt()
                    return Cancelled()
                }
                // Used when unparcelling arrays; slots start as null.
                override fun newArray(size: Int) = arrayOfNulls<Cancelled>(size)
            }
        }
    }

    /**
     * Prints as VenmoQrcRefundFailureReason#NotAuthenticated, with the same one-int layout as
     * Cancelled.
     */
    public class NotAuthenticated : VenmoQrcRefundFailureReason("NotAuthenticated") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<NotAuthenticated> = object : Parcelable.Creator<NotAuthenticated> {
                override fun createFromParcel(parcel: Parcel): NotAuthenticated {
                    // Skipping this read would leave the int in place for whatever reads the
                    // parcel next.
                    parcel.readInt()
                    return NotAuthenticated()
                }
                override fun newArray(size: Int) = arrayOfNulls<NotAuthenticated>(size)
            }
        }
    }

    /**
     * Same one-int parcel layout; prints as VenmoQrcRefundFailureReason#NotAuthorized.
     */
    public class NotAuthorized : VenmoQrcRefundFailureReason("NotAuthorized") {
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

    public class AlreadyRefunded : VenmoQrcRefundFailureReason("AlreadyRefunded") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<AlreadyRefunded> = object : Parcelable.Creator<AlreadyRefunded> {
                override fun createFromParcel(parcel: Parcel): AlreadyRefunded {
                    parcel.readInt()
                    return AlreadyRefunded()
                }
                override fun newArray(size: Int) = arrayOfNulls<AlreadyRefunded>(size)
            }
        }
    }

    /**
     * This NotFound and VenmoQrcRetrieveFailureReason.NotFound share a simple name but are
     * unrelated types in one package, so code using both must qualify them by their parent.
     */
    public class NotFound : VenmoQrcRefundFailureReason("NotFound") {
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

    /**
     * Like every subclass, it takes no constructor arguments, so createFromParcel can rebuild it
     * from nothing but the consumed int.
     */
    public class AmountTooHigh : VenmoQrcRefundFailureReason("AmountTooHigh") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<AmountTooHigh> = object : Parcelable.Creator<AmountTooHigh> {
                override fun createFromParcel(parcel: Parcel): AmountTooHigh {
                    parcel.readInt()
                    return AmountTooHigh()
                }
                override fun newArray(size: Int) = arrayOfNulls<AmountTooHigh>(size)
            }
        }
    }

    /**
     * Prints as VenmoQrcRefundFailureReason#PartialRefundNotSupported; the label is a literal, so
     * renaming the class does not change that text.
     */
    public class PartialRefundNotSupported : VenmoQrcRefundFailureReason("PartialRefundNotSupported") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<PartialRefundNotSupported> = object : Parcelable.Creator<PartialRefundNotSupported> {
                override fun createFromParcel(parcel: Parcel): PartialRefundNotSupported {
                    parcel.readInt()
                    return PartialRefundNotSupported()
                }
                override fun newArray(size: Int) = arrayOfNulls<PartialRefundNotSupported>(size)
            }
        }
    }

    /**
     * Seven of the twelve refund subclasses, this one included, have no counterpart among the five
     * retrieve reasons.
     */
    public class InsufficientFunds : VenmoQrcRefundFailureReason("InsufficientFunds") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<InsufficientFunds> = object : Parcelable.Creator<InsufficientFunds> {
                override fun createFromParcel(parcel: Parcel): InsufficientFunds {
                    // Whatever int is found is ignored; an InsufficientFunds is returned for any
                    // value.
                    parcel.readInt()
                    return InsufficientFunds()
                }
                override fun newArray(size: Int) = arrayOfNulls<InsufficientFunds>(size)
            }
        }
    }

    public class RefundExpired : VenmoQrcRefundFailureReason("RefundExpired") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<RefundExpired> = object : Parcelable.Creator<RefundExpired> {
                override fun createFromParcel(parcel: Parcel): RefundExpired {
                    parcel.readInt()
                    return RefundExpired()
                }
                override fun newArray(size: Int) = arrayOfNulls<RefundExpired>(size)
            }
        }
    }

    /**
     * TechnicalError and NetworkError also exist under VenmoQrcRetrieveFailureReason with the same
     * layout, but an instance of one type never matches an is-check for the other.
     */
    public class TechnicalError : VenmoQrcRefundFailureReason("TechnicalError") {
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

    public class NetworkError : VenmoQrcRefundFailureReason("NetworkError") {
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

    /**
     * The last refund subclass; its toString gives VenmoQrcRefundFailureReason#Failed.
     */
    public class Failed : VenmoQrcRefundFailureReason("Failed") {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun describeContents(): Int = 0

        public companion object {
            @Suppress("unused")
            @JvmField
            public val CREATOR: Parcelable.Creator<Failed> = object : Parcelable.Creator<Failed> {
                override fun createFromParcel(parcel: Parcel): Failed {
                    parcel.readInt()
                    return Failed()
                }
                override fun newArray(size: Int) = arrayOfNulls<Failed>(size)
            }
        }
    }
}
