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

    interface Completed : ReaderState {
        val transaction: TransactionInfo
    }
}
