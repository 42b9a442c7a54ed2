/*
 * Wires the shared SDK services into a pairing session. Each private factory builds one stage of
 * pairing: the reader info loader, the model picker, per-model scanners and the bonder. They are
 * handed to ReaderSettings as function references, so every stage is created fresh on demand
 * rather than held here. The manager itself keeps no state between calls.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.UUID

internal class PairingManagerImpl(
    private val readersManager: ReadersManager,
    private val analytics: Analytics,
    private val keysStorage: EncryptionKeysStorage,
    private val bluetooth: Bluetooth,
    private val userConfig: State<UserConfig>,
    private val eventsLoop: EventsLoop,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
    private val usbManager: UsbManager,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    private val transactionsManager: TransactionsManager
) : PairingManager {

    /**
     * Builds a bonder for one found device, taking only its name, address and color. The device's
     * rssi and power flag are not used.
     */
    private fun createReaderBonder(model: ReaderModel, device: Device) = ReaderBonder.create(
        bluetooth,
        readersManager,
        keysStorage,
        model,
        device.name,
        device.address,
        device.color,
        userConfig,
        usbManager,
        transactionsManager
    )

    private fun createReaderInfoLoader() = ReadersInfoLoader.create(
        eventsLoop,
        readersManager,
        readerConnectionAvailabilityChecker
    )

    /**
     * The picker receives the scanner factory itself, so it can start one scanner per allowed
     * model.
     */
    private fun createReaderModelPicker() = ReaderModelPicker.create(
        userConfig,
        eventsLoop,
        v3ReaderBetaFlagManager,
        ::createReaderScanner
    )

    /**
     * Each call returns a new scanner for the given model, using the shared Bluetooth and
     * availability checker.
     */
    private fun createReaderScanner(model: ReaderModel) = ReaderScanner.create(
        model,
        bluetooth,
        readerConnectionAvailabilityChecker
    )

    /**
     * A random UUID tags each session, so two sessions from the same manager get different ids.
     */
    override fun createReaderSettings() = ReaderSettings.create(
        UUID.randomUUID(),
        readersManager,
        analytics,
        ::createReaderInfoLoader,
        ::createReaderModelPicker,
        ::createReaderScanner,
        ::createReaderBonder,
        eventsLoop
    )
}
