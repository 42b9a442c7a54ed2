/*
 * Public entry point to reader pairing. The only thing it offers is a way to start a pairing
 * settings session. Its companion builds the internal implementation from the SDK's shared
 * services, so callers outside the module never see those dependencies. Each session then gets its
 * own loaders, pickers, scanners and bonders from that implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

interface PairingManager {

    /**
     * Builds a new pairing session each time it is called. Sessions share no state beyond the
     * services the manager holds.
     */
    fun createReaderSettings(): ReaderSettings

    companion object {

        /**
         * Passes every dependency straight to the implementation, in the same order. Callers must
         * supply all ten.
         */
        internal fun create(
            readersManager: ReadersManager,
            analytics: Analytics,
            keysStorage: EncryptionKeysStorage,
            bluetooth: Bluetooth,
            userConfig: State<UserConfig>,
            eventsLoop: EventsLoop,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
            usbManager: UsbManager,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            transactionsManager: TransactionsManager
        ): PairingManager {
            return PairingManagerImpl(
                readersManager,
                analytics,
                keysStorage,
                bluetooth,
                userConfig,
                eventsLoop,
                readerConnectionAvailabilityChecker,
                usbManager,
                v3ReaderBetaFlagManager,
                transactionsManager
            )
        }
    }
}
