/*
 * A completed refund carried as a Parcelable. Its fields are parcelled by hand, in the same order
 * on both sides, and the reference is nested as a Parcelable of its own.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference

/**
 * A completed refund: the refunded amount, the refund's reference and the backend's ids.
 */
data class RefundPayload(
    val amount: Long,
    val reference: TransactionReference?,
    val originalTransactionId: String?,
    val refundTransactionId: String?,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(amount)
        // TransactionReference is Parcelable itself; a null reference is written and read back as
        // null.
        writeParcelable(reference, flags)
        writeString(originalTransactionId)
        writeString(refundTransactionId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RefundPayload> {
        /**
         * The readParcelable overload without a class argument is deprecated on newer Android
         * APIs, and this suppresses the warning.
         */
        @Suppress("DEPRECATION")
        override fun createFromParcel(source: Parcel) = with(source) {
            RefundPayload(
                readLong(),
                readParcelable(TransactionReference::class.java.classLoader),
                readString(),
                readString(),
            )
        }

        /**
         * The array Android's Parcelable.Creator needs, with every slot null.
         */
        override fun newArray(size: Int) = arrayOfNulls<RefundPayload>(size)
    }
}
