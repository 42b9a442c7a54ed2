/*
 * Models the outcome of a Venmo QR-code refund as a Parcelable sealed type with two cases:
 * Completed holds a QrcRefund payload and Failed holds a VenmoQrcRefundFailureReason. Each case
 * writes its single value with writeParcelable, and its companion CREATOR reads it back with that
 * class's loader, so the write and read sides must stay in step. toString reports only the type
 * and case, not the carried value.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

sealed class VenmoQrcRefundResult : Parcelable {

    /**
     * Cases append their suffix to this, so a completed result prints as
     * VenmoQrcRefundResult#Completed.
     */
    override fun toString(): String {
        return "VenmoQrcRefundResult"
    }

    class Completed(
        override val payload: QrcRefund
    ) : VenmoQrcRefundResult(), TorlatroResult.Completed<QrcRefund> {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(payload, flags)
        }

        override fun toString(): String {
            return super.toString() + "#Completed"
        }

        companion object CREATOR : Parcelable.Creator<Completed> {

            override fun createFromParcel(parcel: Parcel): Completed {
                // Throws NullPointerException through the !! if the parcel held null where a
                // payload was expected.
                return Completed(
                    parcel.readParcelable(Completed::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<Completed?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Failed(
        override val reason: VenmoQrcRefundFailureReason
    ) : VenmoQrcRefundResult(), TorlatroResult.Failed {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reason, flags)
        }

        override fun toString(): String {
            return super.toString() + "#Failed"
        }

        companion object CREATOR : Parcelable.Creator<Failed> {

            override fun createFromParcel(parcel: Parcel): Failed {
                // Same contract as Completed: a null reason fails here.
                return Failed(
                    parcel.readParcelable(Failed::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }
}
