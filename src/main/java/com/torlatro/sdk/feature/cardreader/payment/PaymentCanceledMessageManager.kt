/*
 * Watches reader states and, when a transaction fails because the user canceled it, sends a
 * ShowMessage command to that reader. The message text is translated in the account's locale.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/** Shows on the reader that the payment was canceled. */
internal class PaymentCanceledMessageManager(private val translations: Translations, eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        // Other failure reasons and all other states are ignored, so only user cancellations show
        // this message.
        if (state is TransactionReaderStates.Failed && state.reason is TransactionFailureReason.CanceledByUser) {
            reader.command(TransactionCommand.ShowMessage(state.transaction.id, translations.translate(Translations.LocaleSource.Account, R.string.payment_failure_canceled)))
        }
    }
}
