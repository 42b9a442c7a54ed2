package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable

/**
 * A card payment on a reader.
 */
interface Transaction {

    /** What an approved payment returns to the app. */
    interface ResultPayload : Parcelable {
        val amount: Long
        val gratuityAmount: Long?
        val cardType: String?
        val tsi: String?
        val cardPaymentEntryMode: String?
        val cardholderVerificationMethod: String?
        val tvr: String?
        val cardIssuingBank: String?
        val maskedPan: String?
        val applicationName: String?
        val applicationIdentifier: String?
        val authorizationCode: String?
        val installmentAmount: Long
        val nrOfInstallments: Int
        val mxFiid: String?
        val mxCardType: String?
        val mxPaymentMethodCode: Int?
        val panHash: String?
        val reference: TransactionReference?
        val referenceNumber: String?
        val transactionId: String?
    }
}
