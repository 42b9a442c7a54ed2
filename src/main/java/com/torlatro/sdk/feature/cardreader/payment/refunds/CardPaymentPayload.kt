/*
 * A card payment carried as a Parcelable. writeToParcel and createFromParcel must keep the same
 * field order, because the parcel stores the fields without names.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable

/**
 * A card payment as the backend returns it, looked up by its reference before a refund.
 */
data class CardPaymentPayload(
    val referenceId: String,
    val transactionId: String?,
    val amount: Long,
    val currency: String?,
    val cardType: String?,
    val maskedPan: String?,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(referenceId)
        writeString(transactionId)
        writeLong(amount)
        writeString(currency)
        writeString(cardType)
        writeString(maskedPan)
    }

    /**
     * The parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CardPaymentPayload> {
        override fun createFromParcel(source: Parcel) = with(source) {
            // referenceId is the only non-null field, and !! throws if the parcel carries null in
            // its place.
            CardPaymentPayload(readString()!!, readString(), readLong(), readString(), readString(), readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<CardPaymentPayload>(size)
    }
}
