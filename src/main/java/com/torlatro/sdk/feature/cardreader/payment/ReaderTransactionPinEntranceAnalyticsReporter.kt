/*
 * Sends an analytics event when the customer starts or finishes entering a PIN for a PinEntrance
 * state whose online flag is false. Online entry goes to the online reporter under a different
 * page name.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import org.json.JSONObject

/** Reports when the customer starts and ends entering a PIN the card checks. */
internal class ReaderTransactionPinEntranceAnalyticsReporter(private val analytics: Analytics, eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        // States with online set are skipped here and are handled by the online PIN reporter.
        if (state is TransactionReaderStates.PinEntrance && !state.online) {
            // A state with finished false sends Started and one with finished true sends Finished,
            // under page PinEntrance.
            dispatch(state.transaction, "PinEntrance", if (state.finished) "Finished" else "Started")
        }
    }

    /**
     * Only the transaction id is attached, as a string under paymentSessionId.
     */
    private fun dispatch(transaction: TransactionInfo, page: String, action: String) = analytics.dispatch(
        Gdp.Event("CardReader", "Payment", page, action, JSONObject().put("paymentSessionId", transaction.id.toString()))
    )
}
