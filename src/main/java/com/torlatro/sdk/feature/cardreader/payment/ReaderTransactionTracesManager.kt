/*
 * Writes a debug log line naming the class of every state an observed reader enters, under the
 * TransactionTraces tag.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver

/** Logs each state a reader goes through, for tracing a transaction afterwards. */
internal class ReaderTransactionTracesManager(eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    private val logger = Log.get("TransactionTraces")

    /**
     * Only the simple class name is logged, not the state's fields or which reader reported it.
     */
    override fun onState(reader: Reader, state: ReaderState) = logger.d("Reader state: ${state.javaClass.simpleName}")
}
