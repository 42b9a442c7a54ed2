package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import java.util.UUID

/**
 * A card payment on a reader.
 */
interface Transaction {

    val id: UUID

    /** The app's reference the payment was scheduled with. */
    val reference: TransactionReference

    /** Waiting for a reader and the payment settings, then running, then approved or failed. */
    val state: com.torlatro.sdk.commons.state.State<State>

    /** Ends the transaction as canceled by the user; the reader is told when it runs one. */
    fun cancel()

    /** Hands the transaction what the user did outside its screen, such as a reader attached over USB. */
    fun action(action: Action)

    sealed class Action {
        /** The direct-pair link built for a reader attached while this transaction waits. */
        class DirectPair(val uri: String) : Action()
    }

    sealed class State {
        object Waiting : State()

        object Running : State()

        class Approved(val payload: ResultPayload) : State()

        class Failed(val reason: TransactionFailureReason) : State()
    }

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
