/*
 * Holds the per-device and per-transaction state that the RAM flow states share with the driver,
 * and wraps the channel for writes. Progress from the device passes through updateProgress, which
 * forwards any prompt to the progress listener and records card insertion and read failures.
 * fallbackMode derives its answer from those card flags. resetTransactionData clears the flags
 * before each new transaction. Host results stored in hostResponseData drive isApproved and
 * requiresHostReversal.
 */
package com.valrefen.ram

import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.flow.DeviceContext
import com.valrefen.ram.comm.RamChannel

class RamContext(private val channel: RamChannel, val device: RamDevice): DeviceContext {

    var deviceCallbacks: PoiDeviceCallbacks? = null
    var config = RamConfig.DEFAULT
    var promptFiles = mutableMapOf<String, RamPromptFile>()
    /**
     * Must be assigned before currency is read, because reading an unassigned lateinit property
     * throws UninitializedPropertyAccessException.
     */
    lateinit var configData: ConfigData
    var logger: Logger = LogShim(null)
    var hostResponseData: HostResponseData? = null
    override val interacData: InteracData? = null
    /**
     * False when no host response has been stored, which includes the state right after
     * resetTransactionData.
     */
    override fun requiresHostReversal(): Boolean = hostResponseData?.shouldReverseOnFailure() ?: false

    var progressListener: PoiDeviceProgressListener? = null

    var readerActive = false
    var scaUpgradeRequested = false
    var waitingForHostAuth = false
    var deviceRemoved = false
    private var cardInserted: Boolean = false
    private var cardReadFailed = false
    val fallbackMode: FallbackMode
        get() {
            // Branches are tried in order. ChipReadFailure with no ChipInserted gives Technical
            // through the first branch. ChipInserted then ChipReadFailure gives BrandNotPresent.
            // ChipInserted alone gives Technical. With no card progress at all the result is
            // NoFallback.
            return when {
                !cardInserted && cardReadFailed && fallbackTriggered -> FallbackMode.Technical
                cardInserted && fallbackTriggered -> FallbackMode.BrandNotPresent
                cardInserted -> FallbackMode.Technical
                else -> FallbackMode.NoFallback
            }
        }
    private var fallbackTriggered = false

    override fun onDeviceRemoved() {
        deviceCallbacks?.deviceRemoved(device)
    }

    /**
     * Reports a device progress update and tracks the card state
     * @param deviceStatus The progress reported by the device
     */

    fun updateProgress(deviceStatus: RamProgress) {
        deviceStatus.progressMessage?.let {mess ->
            logger.i("Progress: ${mess.name}")
            progressListener?.onProgressMessage(mess)
        }

        when(deviceStatus) {
            is RamProgress.ChipInserted -> {
                // A new insertion clears an earlier read error but leaves fallbackTriggered set,
                // so a failure seen earlier in the same transaction still counts.
                cardInserted = true
                cardReadFailed = false
            }
            is RamProgress.ChipReadError -> {
                cardReadFailed = true
            }
            is RamProgress.ChipReadFailure -> {
                cardReadFailed = true
                fallbackTriggered = true
            }
            else -> {}
        }
    }

    /**
     * Clears context data for a new transaction
     */
    fun resetTransactionData() {
        logger.d("Resetting context for new transaction!")
        waitingForHostAuth = false
        cardInserted = false
        cardReadFailed = false
        fallbackTriggered = false
        config.language.setLocale(config.defaultLanguage)
        // When this throws, the card flags and locale are already reset, but hostResponseData and
        // scaUpgradeRequested keep their old values.
        if (deviceRemoved) throw PoiLibFailureException("Device was removed!", 8004)
        deviceRemoved = false
        hostResponseData = null
        scaUpgradeRequested = false
    }

    /**
     * Delays processing
     * @param milliseconds The amount of time to delay for
     */

    fun delay(milliseconds: Int) {
        try {
            Thread.sleep(milliseconds.toLong())
        } catch (e: InterruptedException) {
          // Interruption ends the wait early. The interrupted status that sleep cleared is not set
          // again here.
          logger.w("Sleep on add delay was broken!")
        }
    }

    val isApproved: Boolean
        get() {
            return hostResponseData?.status == AuthorizationStatus.ONLINE_APPROVAL ||
                    hostResponseData?.status == AuthorizationStatus.OFFLINE_APPROVAL
        }

    val currency: RamCurrency
        get() = RamCurrency.findByCurrencyCode(configData.transactionCurrencyCode)

    fun writeMessage(message: RamMessage) {
        // Unlike pollDevice, which returns the channel's result, a failed write here raises an
        // exception.
        if (!channel.writeMessage(message)) {
            throw PoiLibFailureException("Could not write to channel!", 8004)
        }
    }

    fun pollDevice() = channel.writeMessage(RamMessage.Initialize)

    fun waitingForScreensaver() = channel.waitingForScreensaver()
}
