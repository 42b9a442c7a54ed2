/*
 * Answers a reader's DescriptorsRequested state with a command for that transaction. The first
 * command of the configuration's fetch-descriptors named command is built with no parameters and
 * sent as FetchDescriptors. If there is no such command, the transaction is failed with
 * NoDescriptorsCommand.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.network.NAMED_COMMAND_FETCH_DESCRIPTORS
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/** Sends the reader its descriptors command from its configuration when it asks for them. */
internal class DatecsDescriptorsFetcher(private val translations: Translations, eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        if (state !is TransactionReaderStates.DescriptorsRequested) return
        val id = state.transaction.id
        // Only the first command of the group is used. A missing named command and an empty
        // command list both end as null and fail the transaction.
        val command = state.configuration.namedCommands[NAMED_COMMAND_FETCH_DESCRIPTORS]?.commands?.firstOrNull()
        reader.command(
            if (command == null) TransactionCommand.Fail(id, TransactionFailureReason.NoDescriptorsCommand(translations))
            else TransactionCommand.FetchDescriptors(id, command.builder().build())
        )
    }
}
