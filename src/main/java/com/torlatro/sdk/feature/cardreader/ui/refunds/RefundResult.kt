/*
 * Represents the three outcomes of a refund flow as parcelable types, so a result can travel
 * between Android components in a Bundle or Intent. Completed carries a RefundPayload and Failed
 * carries a RefundFailureReason, each written as one nested parcelable and read back with that
 * type's class loader. Canceled carries no data. Each subclass also implements the matching
 * TorlatroResult interface, so callers can handle refunds like other SDK results.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.ui.TorlatroResult

sealed class RefundResult : Parcelable {

    class Completed(override val payload: RefundPayload) : RefundResult(), TorlatroResult.Completed<RefundPayload> {

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(payload, flags)
        }

        companion object CREATOR : Parcelable.Creator<Completed?> {

            override fun createFromParcel(source: Parcel?): Completed? {
                // Reading stops with null when the source parcel is null or holds no payload, so
                // the creator returns null rather than a Completed without a payload.
                val payload: RefundPayload = source?.readParcelable(RefundPayload::class.java.classLoader)
                    ?: return null
                return Completed(payload)
            }

            override fun newArray(size: Int) = arrayOfNulls<Completed?>(size)
        }
    }

    class Failed(override val reason: RefundFailureReason) : RefundResult(), TorlatroResult.Failed {

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        companion object CREATOR : Parcelable.Creator<Failed?> {

            override fun createFromParcel(source: Parcel?): Failed? {
                val reason: RefundFailureReason = source?.readParcelable(RefundFailureReason::class.java.classLoader)
                    ?: return null
                return Failed(reason)
            }

            override fun newArray(size: Int) = arrayOfNulls<Failed?>(size)
        }
    }

    class Canceled : RefundResult(), TorlatroResult.Cancelled {

        override fun describeContents() = 0

        /**
         * Nothing is written, which matches createFromParcel building a fresh Canceled without
         * reading anything.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        companion object CREATOR : Parcelable.Creator<Canceled> {

            override fun createFromParcel(source: Parcel?) = Canceled()

            override fun newArray(size: Int) = arrayOfNulls<Canceled?>(size)
        }
    }
}
