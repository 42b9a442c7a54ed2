/*
 * Models the outcome of retrieving a card payment as three Parcelable results: canceled, failed
 * with a reason, or completed with a payload. Each variant also implements the matching
 * TorlatroResult type. Each has its own CREATOR companion for Android's Parcelable protocol.
 * Failed and Completed write one nested Parcelable and read it back with that type's class loader,
 * while Canceled carries no data.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroResult

public sealed class RetrieveResult : Parcelable {

    /**
     * Retrieval was canceled.
     */
    public class Canceled : RetrieveResult(), TorlatroResult.Cancelled {
        /**
         * Nothing is written because Canceled has no fields; its createFromParcel builds a fresh
         * instance without reading.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents(): Int = 0

        public companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel) = Canceled()

            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }
    }

    /**
     * Retrieval failed.
     *
     * @property reason Failure reason
     */
    public class Failed(override val reason: RetrieveCardPaymentFailureReason) :
        RetrieveResult(), TorlatroResult.Failed {
        /**
         * Only reason is written, and createFromParcel reads exactly that one Parcelable back, so
         * both sides must change together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(reason, flags)

        override fun describeContents(): Int = 0

        public companion object CREATOR : Parcelable.Creator<Failed> {
            /**
             * A null source, or a reason that reads back as null, yields null instead of a Failed.
             */
            override fun createFromParcel(source: Parcel?): Failed? =
                source?.readParcelable<RetrieveCardPaymentFailureReason>(RetrieveCardPaymentFailureReason::class.java.classLoader)
                    ?.let { Failed(it) }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * Retrieval completed.
     *
     * @property payload Retrieved card payment
     */
    public class Completed(public override val payload: CardPaymentPayload) :
        RetrieveResult(), TorlatroResult.Completed<CardPaymentPayload> {
        /**
         * Only payload is written, matching the single readParcelable in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(payload, flags)

        override fun describeContents(): Int = 0

        public companion object CREATOR : Parcelable.Creator<Completed> {
            /**
             * Returns null when the source is null or no payload can be read back.
             */
            override fun createFromParcel(source: Parcel?): Completed? =
                source?.readParcelable<CardPaymentPayload>(CardPaymentPayload::class.java.classLoader)?.let { Completed(it) }

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }
}
