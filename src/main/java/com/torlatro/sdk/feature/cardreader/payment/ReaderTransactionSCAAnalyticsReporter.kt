/*
 * Sends one analytics event with page SCA and action Requested for every ScaRequested reader
 * state, tagged with the transaction id. All other states are ignored.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import org.json.JSONObject

/** Reports each request for strong customer authentication. */
internal class ReaderTransactionSCAAnalyticsReporter(private val analytics: Analytics, eventsLoop: EventsLoop) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        // The event is sent once per ScaRequested state received, so repeated requests give
        // repeated events.
        if (state is TransactionReaderStates.ScaRequested) dispatch(state.transaction, "SCA", "Requested")
    }

    private fun dispatch(transaction: TransactionInfo, page: String, action: String) = analytics.dispatch(
        Gdp.Event("CardReader", "Payment", page, action, JSONObject().put("paymentSessionId", transaction.id.toString()))
    )
}
