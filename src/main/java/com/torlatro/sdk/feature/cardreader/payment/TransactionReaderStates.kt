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

    interface Completed : ReaderState {
        val transaction: TransactionInfo
    }
}
