/*
 * On each Completed reader state, hands the transaction, its info and its reason to the analytics
 * reporter, together with app info, platform info and the last known location.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

/** Reports each finished transaction with the reader, the app and the device it ran on. */
internal class DatecsTransactionFinishedReporter(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
    private val transactionAnalyticsReporter: TransactionAnalyticsReporter,
) : ReaderStatesObserver(eventsLoop) {
    override fun onState(reader: Reader, state: ReaderState) {
        if (state is TransactionReaderStates.Completed) {
            // The reason is passed as its toString text, or as null when the state has none. The
            // location is read when the transaction completes, not when it started.
            transactionAnalyticsReporter.onFinished(state.transaction, state.info, state.reason?.toString(), appInfo, platform.info, locationInfo.lastKnown)
        }
    }
}
