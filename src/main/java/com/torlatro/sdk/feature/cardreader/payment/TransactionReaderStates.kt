package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

/** The reader states that open and close a transaction. */
interface TransactionReaderStates {

    interface TransactionStarted : ReaderState {
        val info: CardReaderInfo
        val configuration: ReaderConfiguration
        val transaction: TransactionInfo
    }

    /** The gratuity is settled; the reader waits for the command that starts taking the card. */
    interface ReadyToInitialize : ReaderState {
        val info: CardReaderInfo
        val configuration: ReaderConfiguration
        val transaction: TransactionInfo
    }

    /**
     * The reader answered during the transaction's conversation with the backend: [payloads] go
     * to the backend within [context], its context so far (null before its first answer).
     */
    interface ReaderResponded : ReaderState {
        val info: CardReaderInfo
        val transaction: TransactionInfo
        val context: String?
        val payloads: List<ByteArray>
        val entryMode: CardEntryMode?
    }

    /** The reader waits for the customer's PIN, checked by the card or, [online], by the issuer. */
    interface PinEntrance : ReaderState {
        val transaction: TransactionInfo
        val online: Boolean
        val finished: Boolean
    }

    /** The backend declined a contactless payment for strong customer authentication. */
    interface ScaRequested : ReaderState {
        val transaction: TransactionInfo
    }

    /** The reader asks how many instalments the customer pays in, among [options]. */
    interface InstallmentsRequested : ReaderState {
        val transaction: TransactionInfo
        val options: List<Int>
    }

    /** The reader needs its descriptors (its display texts) before the transaction goes on. */
    interface DescriptorsRequested : ReaderState {
        val configuration: ReaderConfiguration
        val transaction: TransactionInfo
    }

    /** The customer signed; the strokes' [points] (x, y) go to the backend. */
    interface SignatureProvided : ReaderState {
        val transaction: TransactionInfo
        val points: List<Pair<Int, Int>>
    }

    /** The backend approved; the reader's last answer [payloads] confirm the payment. */
    interface Finalizing : ReaderState {
        val info: CardReaderInfo
        val transaction: TransactionInfo
        val context: String?
        val payloads: List<ByteArray>
        val payload: Transaction.ResultPayload
    }

    interface CardRemovalRequested : ReaderState {
        val transaction: TransactionInfo
    }

    interface Approved : ReaderState {
        val transaction: TransactionInfo
        val payload: Transaction.ResultPayload
    }

    interface Failed : ReaderState {
        val transaction: TransactionInfo
        val reason: TransactionFailureReason
    }

    /** The transaction is over: approved with [payload], or failed for [reason]. */
    interface Completed : ReaderState {
        val info: CardReaderInfo
        val transaction: TransactionInfo
        val payload: Transaction.ResultPayload?
        val reason: TransactionFailureReason?
    }
}
