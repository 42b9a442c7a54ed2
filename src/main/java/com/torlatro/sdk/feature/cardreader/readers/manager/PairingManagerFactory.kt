/*
 * Builds the pairing manager from the dependencies held here plus the readers manager. The readers
 * manager is passed in only at creation, so the two can refer to each other; it calls this lazily,
 * the first time its pairingManager is read.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

/**
 * Builds the pairing manager once the readers manager it saves paired readers into exists. Without
 * an availability checker (integrated reader hardware) a connection always counts as available.
 */
internal class PairingManagerFactory(
    private val analytics: Analytics,
    private val storage: Storage,
    private val bluetooth: Bluetooth,
    private val userConfigState: State<UserConfig>,
    private val eventsLoop: EventsLoop,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val usbManager: UsbManager,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    private val transactionsManager: TransactionsManager,
) {
    /**
     * Each call makes a new pairing manager, so the caller keeps the one it gets. It passes the
     * storage's encryption keys, not the storage itself.
     */
    fun create(readersManager: ReadersManager): PairingManager = PairingManager.create(
        readersManager,
        analytics,
        storage.encryptionKeys,
        bluetooth,
        userConfigState,
        eventsLoop,
        readerConnectionAvailabilityChecker ?: object : ReaderConnectionAvailabilityChecker {
            // The fallback checker's state starts as Available and nothing here changes it, so
            // pairing without a checker never sees Bluetooth as disabled.
            override val state = MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.Available)
        },
        usbManager,
        v3ReaderBetaFlagManager,
        transactionsManager,
    )
}
