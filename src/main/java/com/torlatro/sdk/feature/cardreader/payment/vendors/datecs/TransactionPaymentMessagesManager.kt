/*
 * Drives the reader's own display from transaction states. ReadyToInitialize shows the
 * present-card prompt and ReaderResponded shows processing, both tagged with the transaction id,
 * and every other state is ignored.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver

/** Prompts on the reader's own display: present the card, then processing while the backend decides. */
internal class TransactionPaymentMessagesManager(eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        // The initializer also reacts to ReadyToInitialize, and nothing here orders this prompt
        // against the init command.
        when (state) {
            is TransactionReaderStates.ReadyToInitialize -> reader.command(TransactionCommand.ShowPrompt(state.transaction.id, ReaderPrompt.PresentCard))
            is TransactionReaderStates.ReaderResponded -> reader.command(TransactionCommand.ShowPrompt(state.transaction.id, ReaderPrompt.Processing))
        }
    }
}
