package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.os.PowerManager
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver

/**
 * Keeps the device awake while a reader runs a transaction, so the link to the reader and the
 * backend is not cut by sleep half way: from the transaction's start until it is completed.
 */
internal class DatecsStayAwakeMonitor(
    powerManager: PowerManager,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop) {

    private val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torlatro:transaction").apply {
        setReferenceCounted(false)
    }

    /** The readers running a transaction; only touched on the events loop. */
    private val running = mutableSetOf<Reader>()

    override fun onState(reader: Reader, state: ReaderState) {
        when (state) {
            is TransactionReaderStates.TransactionStarted -> running += reader
            is TransactionReaderStates.Completed -> running -= reader
            else -> return
        }
        if (running.isEmpty()) wakeLock.release() else wakeLock.acquire(TRANSACTION_TIMEOUT)
    }

    private companion object {
        /** A transaction that never completes releases the device after ten minutes. */
        const val TRANSACTION_TIMEOUT = 10 * 60 * 1000L
    }
}
