/*
 * Holds the per-device and per-transaction state shared by the Castles flow states and forwards
 * logger, progress listener, kiosk and config calls to the channel. Counters and flags are reset
 * together by resetTransaction, which also resets the channel.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.CastlesDevice
import com.valrefen.castles.comm.CastlesChannel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.cashback.CashbackConfig
import com.valrefen.poilib.flow.DeviceContext

class CastlesContext(
    val device: CastlesDevice,
    val channel: CastlesChannel,
) : DeviceContext {
    /**
     * The getter returns this shim, not the logger last set; the setter passes the value into the
     * shim and the channel.
     */
    private var _logger = LogShim(null)
    var logger: Logger
        get() = _logger
        set(value) {
            _logger.setLogger(value)
            channel.setLogger(value)
        }

    var deviceCallbacks: PoiDeviceCallbacks? = null

    var hostResponseData: HostResponseData? = null
    var hasInitiatedHostAuth: Boolean = false

    var badInsertQty: Int = 0
    /**
     * True from the third bad insert on (badInsertQty 3); the counters go back to zero only in
     * resetTransaction.
     */
    val maxReinsertAttemptsReached: Boolean get() = badInsertQty >= 3
    var badSwipeQty: Int = 0
    val maxSwipeAttemptsReached: Boolean get() = badSwipeQty >= 3

    var userCancel: Boolean = false
    var scaUpgradeRequested: Boolean = false
    var fallbackMode: FallbackMode = FallbackMode.NoFallback

    fun resetTransaction() {
        badInsertQty = 0
        badSwipeQty = 0
        fallbackMode = FallbackMode.NoFallback
        hostResponseData = null
        hasInitiatedHostAuth = false
        scaUpgradeRequested = false
        userCancel = false
        // A new InteracData replaces the old one, so any reference taken before the reset no
        // longer matches interacData.
        _interacData = InteracData()
        channel.resetTransaction()
    }

    /**
     * False when no host response has been recorded.
     */
    override fun requiresHostReversal(): Boolean = hostResponseData?.shouldReverseOnFailure() ?: false

    override fun onDeviceRemoved() {
        deviceCallbacks?.deviceRemoved(device)
    }

    private var _interacData: InteracData = InteracData()
    override val interacData: InteracData
        get() = _interacData

    /**
     * Read from the config manager on every access, so it reflects the current config.
     */
    val supportsInterac: Boolean get() = channel.configManager.get().supportsInterac

    private var progressListener: PoiDeviceProgressListener? = null

    fun setProgressListener(listener: PoiDeviceProgressListener?) {
        // Stored here for updateProgress and on the channel for the channel's own progress
        // messages.
        progressListener = listener
        channel.progressListener = listener
    }

    fun updateProgress(message: PoiDeviceProgressMessage) {
        // Does nothing when no listener is set.
        progressListener?.onProgressMessage(message)
    }

    fun exitKioskMode() { channel.kioskManager.exitKiosk() }

    fun enterKioskMode() { channel.kioskManager.enterKiosk() }

    val cashbackConfig: CashbackConfig get() = channel.configManager.get().castlesCashbackConfig
}
