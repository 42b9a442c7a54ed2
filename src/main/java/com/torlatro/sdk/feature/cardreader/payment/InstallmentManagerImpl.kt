package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Answers the reader's question for instalments: a payment scheduled without the instalments
 * feature is paid at once; one without options to choose from fails.
 */
internal class InstallmentManagerImpl(private val translations: Translations, eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        if (state !is TransactionReaderStates.InstallmentsRequested) return
        val id = state.transaction.id
        reader.command(
            when {
                state.transaction.features and TransactionsManager.FEATURE_INSTALMENTS == 0L -> TransactionCommand.SelectInstallments(id, 1)
                state.options.isEmpty() -> TransactionCommand.Fail(id, TransactionFailureReason.TechnicalError(translations))
                else -> TransactionCommand.SelectInstallments(id, state.options.max())
            }
        )
    }
}
