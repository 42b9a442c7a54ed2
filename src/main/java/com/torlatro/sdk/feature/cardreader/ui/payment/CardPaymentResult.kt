/*
 * Defines the three outcomes the card reader screen returns for a payment, each Parcelable so it
 * can travel in the result intent. Completed and Failed each write one nested Parcelable, the
 * payload or the reason, and read it back with that type's class loader; Canceled writes nothing.
 * Their creators return null when the nested value reads back as null, so their Creator types are
 * nullable.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The result of [com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Payment].
 */
sealed class CardPaymentResult : Parcelable {

    class Completed(override val payload: Transaction.ResultPayload) :
        CardPaymentResult(), TorlatroResult.Completed<Transaction.ResultPayload> {

        /**
         * Only the payload is written; createFromParcel reads exactly that back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(payload, flags)

        override fun describeContents() = 0

        /**
         * Named CREATOR so that it becomes the static field Android looks up when unparceling.
         */
        companion object CREATOR : Parcelable.Creator<Completed?> {
            /**
             * readParcelable with a class loader is deprecated on newer Android versions.
             */
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): Completed? =
                source.readParcelable<Transaction.ResultPayload>(Transaction::class.java.classLoader)?.let { Completed(it) }

            override fun newArray(size: Int) = arrayOfNulls<Completed?>(size)
        }
    }

    class Canceled : CardPaymentResult(), TorlatroResult.Cancelled {
        /**
         * Nothing to write; createFromParcel builds a new instance.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel) = Canceled()

            override fun newArray(size: Int) = arrayOfNulls<Canceled?>(size)
        }
    }

    class Failed(override val reason: FailureReason) : CardPaymentResult(), TorlatroResult.Failed {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(reason, flags)

        override fun describeContents() = 0

        /**
         * Includes the reason, which the default toString would not show.
         */
        override fun toString() = "Failed($reason)"

        companion object CREATOR : Parcelable.Creator<Failed?> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): Failed? =
                source.readParcelable<FailureReason>(FailureReason::class.java.classLoader)?.let { Failed(it) }

            override fun newArray(size: Int) = arrayOfNulls<Failed?>(size)
        }
    }
}
