package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import java.util.concurrent.TimeUnit

/**
 * Fails a transaction that a reader leaves in one state for [TIMEOUT_SECONDS]: each new state
 * restarts the wait, the end of the transaction stops it.
 */
internal class ReaderTransactionMonitor(private val eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        eventsLoop.cancel(reader)
        val transaction = when (state) {
            is TransactionReaderStates.TransactionStarted -> state.transaction
            is TransactionReaderStates.ReadyToInitialize -> state.transaction
            is TransactionReaderStates.ReaderResponded -> state.transaction
            is TransactionReaderStates.Finalizing -> state.transaction
            else -> return
        }
        eventsLoop.schedule(reader, TIMEOUT_SECONDS, TimeUnit.SECONDS) {
            reader.command(TransactionCommand.Fail(transaction.id, TransactionFailureReason.Timeout()))
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 120L
    }
}
