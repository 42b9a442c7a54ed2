/*
 * Carries the outcome of a card transaction (amounts, card details, installments and references)
 * through a Parcel. Parcel reads are positional, so writeToParcel and createFromParcel must list
 * the same fields in the same order with the same types. Nullable numbers are stored with -1 as
 * the null marker.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

internal class TransactionResultPayloadImpl(
    override val amount: Long,
    override val gratuityAmount: Long?,
    override val cardType: String?,
    override val tsi: String?,
    override val cardPaymentEntryMode: String?,
    override val cardholderVerificationMethod: String?,
    override val tvr: String?,
    override val cardIssuingBank: String?,
    override val maskedPan: String?,
    override val applicationName: String?,
    override val applicationIdentifier: String?,
    override val authorizationCode: String?,
    override val installmentAmount: Long,
    override val nrOfInstallments: Int,
    override val mxFiid: String?,
    override val mxCardType: String?,
    override val mxPaymentMethodCode: Int?,
    override val panHash: String?,
    override val reference: TransactionReference?,
    override val referenceNumber: String?,
    override val transactionId: String?,
) : Transaction.ResultPayload {
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(amount)
        // A null gratuity is written as -1 and turned back into null on read, so a real gratuity
        // of -1 would also come back as null.
        writeLong(gratuityAmount ?: -1)
        writeString(cardType)
        writeString(tsi)
        writeString(cardPaymentEntryMode)
        writeString(cardholderVerificationMethod)
        writeString(tvr)
        writeString(cardIssuingBank)
        writeString(maskedPan)
        writeString(applicationName)
        writeString(applicationIdentifier)
        writeString(authorizationCode)
        writeLong(installmentAmount)
        writeInt(nrOfInstallments)
        writeString(mxFiid)
        writeString(mxCardType)
        // This uses the same -1 null marker as gratuityAmount, so a genuine code of -1 would read
        // back as null.
        writeInt(mxPaymentMethodCode ?: -1)
        writeString(panHash)
        // The reference is written as a nested Parcelable and read back with the class loader of
        // Transaction.
        writeParcelable(reference, flags)
        writeString(referenceNumber)
        writeString(transactionId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TransactionResultPayloadImpl?> {
        /**
         * A null source yields null rather than an instance.
         */
        override fun createFromParcel(source: Parcel?) = source?.run {
            // The arguments are positional and must mirror writeToParcel line by line, so a new
            // field has to be inserted at the same position in both places, or every later value
            // shifts.
            TransactionResultPayloadImpl(
                readLong(),
                readLong().takeIf { -1L != it },
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readLong(),
                readInt(),
                readString(),
                readString(),
                readInt().takeIf { -1 != it },
                readString(),
                readParcelable(Transaction::class.java.classLoader),
                readString(),
                readString(),
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<TransactionResultPayloadImpl?>(size)
    }
}
