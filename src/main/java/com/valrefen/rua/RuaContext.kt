/*
 * Holds the shared state and helpers for one card-reader session: the device, transaction and
 * configuration managers, the configured readers, and the per-transaction flags that the payment
 * flow reads and writes. Device replies arrive through ruaMessageResponseHandler. Full responses
 * are wrapped in RuaMessage and passed to ruaMessageInterface. Progress events become
 * PoiDeviceProgressMessage updates through RuaProgressHelper and also set flags such as
 * isCardInserted, fallbackMode and isUserCancel. ruaMessageInterface must be assigned before any
 * response arrives, and resetTransaction clears per-transaction state between transactions.
 * Bluetooth idle polling and pending failure actions are both stopped through the same
 * cancelScheduledJobs call.
 */
package com.valrefen.rua

import android.content.Context
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.aidselection.AidSelectionCallback
import com.valrefen.poilib.chip.ChipTagDebugger
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.KnownTagIds
import com.valrefen.poilib.flow.DeviceContext
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.rua.data.DeviceConfiguration
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.data.DisplayControlScreensText
import com.valrefen.rua.data.RuaBatteryInfo
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.util.RuaProgressHelper
import com.valrefen.rua.util.RuaTagDeserializer
import com.roam.roamreaderunifiedapi.ConfigurationManager
import com.roam.roamreaderunifiedapi.DeviceManager
import com.roam.roamreaderunifiedapi.DisplayControl
import com.roam.roamreaderunifiedapi.KeyPadControl
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.roam.roamreaderunifiedapi.TransactionManager
import com.roam.roamreaderunifiedapi.callback.DeviceResponseHandler
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.roam.roamreaderunifiedapi.constants.DisplayTextCharset
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ProgressMessage
import java.io.File
import java.util.Date
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction fails with PoiLibFailureException unless the configured reader set is non-empty and
 * includes SWIPE. Properties and init blocks run in declaration order, so everything the first
 * check reads is declared above it.
 */
internal class RuaContext(
    ruaConfig: RuaConfig,
    val ruaDevice: RuaDevice,
    val applicationContext: Context
) : DeviceContext {
    /**
     * Always null for this context.
     */
    override val interacData: InteracData? = null

    var deviceManager: DeviceManager = ruaConfig.ruaDeviceManager
    /**
     * Read from deviceManager once at construction, so reassigning deviceManager later does not
     * refresh this or configurationManager.
     */
    var transactionManager: TransactionManager = deviceManager.transactionManager
    var configurationManager: ConfigurationManager = deviceManager.configurationManager
    val keyPadControl: KeyPadControl? = configurationManager.keypadControl
    /**
     * updateDisplay dereferences this with !! once canSupportDisplay() is true, so display support
     * must only be reported when this is non-null.
     */
    private val displayControl: DisplayControl? = configurationManager.displayControl
    val displayControlScreensText = DisplayControlScreensText(ruaConfig.screenLocale)
    /**
     * Tag ids left out of the verbose tag dump in deserializeTagLengthValueAndLog.
     */
    private val doNotLogTags: IntArray = KnownTagIds.getDoNotLogTags()
    private val progressHelper: RuaProgressHelper = RuaProgressHelper()
    private val readers: EnumSet<RuaConfiguredReader> = ruaConfig.readers
    private val aidPriorityList: List<String> = ruaConfig.aidPriorityList
    private val debitAids: List<String> = ruaConfig.debitAids
    /**
     * A value of zero or less turns off Bluetooth idle polling in startIdlePollIfNeeded.
     */
    private val btDelaySeconds: Int = ruaConfig.bluetoothPollDelaySeconds

    /**
     * For example, readers = {CONTACT, CONTACTLESS} passes the first check but fails the second.
     */
    init {
        if (readers.isEmpty()) {
            throw PoiLibFailureException("Invalid argument: configuredReaders must have a size that exceeds zero.")
        }

        if (!isSwipeConfigured()) {
            throw PoiLibFailureException("Invalid Rua configuration: ${RuaConfiguredReader.SWIPE} must be configured.")
        }
    }

    /**
     * Declared after the validation block, so it is only built for a valid reader set.
     */
    val deviceConfig: DeviceConfiguration = DeviceConfiguration(this)
    /**
     * Fixed to the English language code; ruaConfig.screenLocale only affects the screen text.
     */
    val language: String = Locale.ENGLISH.language
    val chipTags: ChipTagHolder = ChipTagHolder()

    var forceContact = false

    /**
     * These flags describe the current transaction, and most are cleared by resetTransaction.
     * isWaitingOnBtPoll, logger and poiDeviceCallbacks are not cleared there.
     */
    var hasInitiatedTransaction = false
    var hasInitiatedHostAuth = false
    var hasReceivedDisconnectionEvent = false
    var fallbackMode = FallbackMode.NoFallback
    var hostResponseData: HostResponseData? = null
    var isCardInserted = false
    /**
     * Atomic because the poll callback sets it while stopIdlePollIfNeeded reads it. In this file
     * it is cleared only by startIdlePollIfNeeded.
     */
    var isWaitingOnBtPoll = AtomicBoolean(false)
    var isChipDeclined = false
    var paymentOpts: PaymentOptions? = null
    var aidSelectionCallback: AidSelectionCallback? = null
    var fileWriteProgress: ((Double) -> Unit)? = null
    var isUserCancel = false

    /**
     * Whatever is assigned gets wrapped in a new LogShim, so reading logger never returns the
     * object that was set.
     */
    var logger: Logger = LogShim(null)
        set(value) {
            field = LogShim(value)
        }

    var poiDeviceCallbacks: PoiDeviceCallbacks? = null

    /**
     * Receives every RuaMessage produced here. sendRuaMessage throws
     * UninitializedPropertyAccessException if a response comes in before this is assigned.
     */
    internal lateinit var ruaMessageInterface: (RuaMessage) -> Unit

    init {
        // These are class-level calls, so every new context resets the API's global mode and debug
        // logging.
        RoamReaderUnifiedAPI.setProductionMode(true)
        RoamReaderUnifiedAPI.enableDebugLogging(false)
    }

    /**
     * Shared by every device request in this class (display writes, battery polls), so their
     * results all reach ruaMessageInterface through this one path.
     */
    val ruaMessageResponseHandler: DeviceResponseHandler = object : DeviceResponseHandler {

        override fun onResponse(responseData: MutableMap<Parameter, *>?) {
            if (responseData == null) {
                // A null reply is thrown with code 3121 on whichever thread the API uses for
                // callbacks, not forwarded as a message.
                throw PoiLibFailureException("Got empty response data from device!", 3121)
            } else {
                sendRuaMessage(RuaMessage(responseData))
            }
        }

        override fun onProgress(msg: ProgressMessage?, additionalMsg: String?) {
            // CommandSent is skipped here because it is logged in its own branch below, with
            // battery-poll filtering.
            if (ProgressMessage.CommandSent != msg) {
                logger.d("RUA progress message: $msg. Additional: $additionalMsg")
            }
            when (msg) {
                ProgressMessage.SwipeDetected -> {
                    updateProgress(PoiDeviceProgressMessage.SWIPE_DETECTED)
                }
                ProgressMessage.TapDetected -> {
                    updateProgress(PoiDeviceProgressMessage.TAP_DETECTED)
                }
                ProgressMessage.CardInserted -> {
                    updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED)
                    // Reset to false on CardRemoved and in resetTransaction.
                    isCardInserted = true
                }
                // All of these prompts map to the single generic WAITING_FOR_CARD state.
                ProgressMessage.EnterCardNumberOrInsertOrSwipeCard,
                ProgressMessage.EnterCardNumberOrSwipeCard,
                ProgressMessage.WaitChipSwipeAndTap,
                ProgressMessage.InsertOrSwipeCard,
                ProgressMessage.WaitTapCard,
                ProgressMessage.WaitTapOther,
                ProgressMessage.WaitReinsertAll,
                ProgressMessage.WaitSwipeAndTap,
                ProgressMessage.WaitSwipeChipAndTapOther,
                ProgressMessage.PresentCardAgain -> {
                    updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                }
                ProgressMessage.PleaseInsertCard,
                ProgressMessage.WaitChipCard,
                ProgressMessage.ContactlessTransactionRevertedToContact -> {
                    onProgressRequireContact(additionalMsg)
                }
                ProgressMessage.WaitChipAndSwipe,
                ProgressMessage.WaitChipAndSwipeOther,
                ProgressMessage.WaitChipAndTapOther,
                ProgressMessage.WaitChipAndTap,
                ProgressMessage.WaitTapCardCollision,
                ProgressMessage.WaitTapAgain,
                ProgressMessage.ErrorReadingContactlessCard -> {
                    // Passing two messages shows the first, then the second after the helper's
                    // delay.
                    updateProgress(
                        PoiDeviceProgressMessage.BAD_CONTACTLESS_READ,
                        PoiDeviceProgressMessage.WAITING_FOR_CARD
                    )
                }
                ProgressMessage.UnknownAID -> {
                    onProgressUnknownAID()
                }
                // Reinsert prompts also count the card as inserted.
                ProgressMessage.WaitReinsertChip,
                ProgressMessage.ReinsertCard -> {
                    updateProgress(PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED)
                    isCardInserted = true
                }
                ProgressMessage.CardRemoved -> {
                    isCardInserted = false

                    // Only a reinsert prompt falls back to WAITING_FOR_CARD on removal, so other
                    // messages such as CANCELLED stay shown.
                    if (progressHelper.currentMessage == PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED) {
                        updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                    }
                }
                // All of these swipe prompts count as technical fallback, unless brand-not-present
                // fallback is already active.
                ProgressMessage.WaitFallbackSwipe,
                ProgressMessage.WaitSwipeCard,
                ProgressMessage.WaitingforCardSwipe,
                ProgressMessage.ICCErrorSwipeCard -> {
                    onProgressTechnicalFallback()
                }
                ProgressMessage.SwipeErrorReswipeMagStripe,
                ProgressMessage.WaitSwipeError -> {
                    updateProgress(
                        PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN,
                        PoiDeviceProgressMessage.WAITING_FOR_CARD
                    )
                }
                ProgressMessage.ContactlessInterfaceFailedTryContact,
                ProgressMessage.WaitFallbackChip -> {
                    updateProgress(
                        PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT,
                        PoiDeviceProgressMessage.WAITING_FOR_CARD
                    )
                }
                ProgressMessage.UpdatingFirmware -> {
                    onProgressUpdateFirmware(additionalMsg)
                }
                ProgressMessage.CommandSent -> {
                    // Battery polling commands are not logged
                    if (additionalMsg != null && !additionalMsg.trimStart().startsWith("Command BatteryInfoWithChargingStatus")) {
                        logger.d(additionalMsg)
                    }
                }
                ProgressMessage.CardHolderPressedCancelKey -> {
                    isUserCancel = true
                }
                ProgressMessage.CardReadOkRemoveCard -> {
                    // On devices without a display this prompt leaves hasInitiatedTransaction
                    // unchanged.
                    if (deviceConfig.canSupportDisplay()) {
                        hasInitiatedTransaction = true
                    }
                }
                ProgressMessage.Cancelled, ProgressMessage.TransactionVoid -> {
                    updateProgress(PoiDeviceProgressMessage.CANCELLED)
                }
                ProgressMessage.CancelledRemoveCard, ProgressMessage.TransactionVoidRemoveCard -> {
                    updateProgress(PoiDeviceProgressMessage.CANCELLED_REMOVE_CARD)
                }
                ProgressMessage.CardError -> {
                    updateProgress(PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN)
                }
                ProgressMessage.FirstEnterNewPINPrompt,
                ProgressMessage.FirstPinEntryPrompt,
                ProgressMessage.EnterSecurityCode,
                ProgressMessage.LasttPinEntryPrompt,
                ProgressMessage.PinEntryInProgress,
                ProgressMessage.RetryEnterNewPINPrompt,
                ProgressMessage.RetrytPinEntryPrompt,
                ProgressMessage.ValidateNewPINPrompt -> {
                    updateProgress(PoiDeviceProgressMessage.WAITING_FOR_PIN_ENTRY)
                }
                ProgressMessage.PinEntryFailed -> {
                    updateProgress(PoiDeviceProgressMessage.INVALID_PIN)
                }
                ProgressMessage.PleaseRemoveCard,
                ProgressMessage.RemoveCard,
                ProgressMessage.WaitCardFullRemoval -> {
                    // Sent as a RuaMessage instead of a progress update, so the consumer of
                    // ruaMessageInterface can react to card removal.
                    sendRuaMessage(RuaMessage(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED))
                }
                else -> {
                }
            }
        }
    }

    /**
     * The priority list is the outer loop, so priority order beats the card's order, and matching
     * is by prefix. For example, priorities ["B", "A"] with card AIDs ["A1", "B2"] return "B2". If
     * nothing matches, or the priority list is empty, the card's first AID is returned.
     */
    fun selectAid(aids: List<String>): String {
        if (aids.isEmpty()) {
            throw PoiLibFailureException("Cannot select AID from empty list!")
        }
        for (aid in aidPriorityList) {
            for (cardAid in aids) {
                if (cardAid.startsWith(aid)) {
                    return cardAid
                }
            }
        }
        return aids.first()
    }

    /**
     * Always false on devices without PIN support. Otherwise true when the card AID starts with
     * any configured debit prefix.
     */
    fun isDebit(cardAid: String): Boolean {
        if (canSupportPin()) {
            return debitAids.any { debitAid ->
                cardAid.startsWith(debitAid)
            }
        }
        return false
    }

    /**
     * Returns false without writing when the device has no display. The write's reply comes back
     * through ruaMessageResponseHandler like any other response.
     */
    fun updateDisplay(screen: DisplayControlScreens): Boolean {
        if (canSupportDisplay()) {
            val screenText = displayControlScreensText.getLocalizedText(screen)
            displayControl!!.writeText(1, 1, DisplayTextCharset.EMVL1, screenText, ruaMessageResponseHandler)
            return true
        }
        return false
    }

    /**
     * Blocks the calling thread. An interrupt is logged and swallowed, and the method then returns
     * early.
     */
    fun addDelay(milliseconds: Int) {
        try {
            Thread.sleep(milliseconds.toLong())
        } catch (e: InterruptedException) {
            logger.w("Sleep on add delay was broken!")
        }
    }

    fun deviceSupported(): Boolean {
        // Only these five device types are accepted; every other type makes ensureDeviceSupported
        // throw.
        return when (deviceManager.type) {
            DeviceType.RP450c,
            DeviceType.RP45BT,
            DeviceType.RP45USB,
            DeviceType.MOBY5500,
            DeviceType.MOBY8500 -> true
            else -> false
        }
    }

    fun canSupportPin(): Boolean {
        return deviceConfig.canSupportPin()
    }

    fun canSupportDisplay(): Boolean {
        return deviceConfig.canSupportDisplay()
    }

    fun getConfigDir(): File {
        return deviceConfig.getConfigDir(applicationContext)
    }

    fun ensureDeviceSupported() {
        if (!deviceSupported()) {
            throw PoiLibFailureException("Unsupported device type: ${deviceManager.type}")
        }
    }

    /**
     * The disconnection check comes after fallbackMode and the two initiation flags are cleared
     * but before the flag itself is reset. So when it throws (code 8004),
     * hasReceivedDisconnectionEvent stays true, every later call throws again, and the fields
     * below keep their previous values.
     */
    fun resetTransaction() {
        logger.d("Resetting context for new transaction!")
        fallbackMode = FallbackMode.NoFallback
        hasInitiatedTransaction = false
        hasInitiatedHostAuth = false
        if (hasReceivedDisconnectionEvent) {
            throw PoiLibFailureException("Device was removed!", 8004)
        }
        hasReceivedDisconnectionEvent = false
        hostResponseData = null
        isCardInserted = false
        paymentOpts = null
        isChipDeclined = false
        // Tags pile up across deserializeTagLengthValueAndLog calls until this clear.
        chipTags.clear()
        fileWriteProgress = null
        aidSelectionCallback = null
        isUserCancel = false
        forceContact = false
    }

    fun isContactConfigured(): Boolean {
        return readers.contains(RuaConfiguredReader.CONTACT)
    }

    fun isContactlessConfigured(): Boolean {
        return readers.contains(RuaConfiguredReader.CONTACTLESS)
    }

    fun isSwipeConfigured(): Boolean {
        return readers.contains(RuaConfiguredReader.SWIPE)
    }

    /**
     * True if either EMV interface is configured. The next method needs both.
     */
    fun isAnyEmvReaderConfigured(): Boolean {
        return isContactConfigured() || isContactlessConfigured()
    }

    fun areAllEmvReadersConfigured(): Boolean {
        return isContactConfigured() && isContactlessConfigured()
    }

    internal fun sendRuaMessage(message: RuaMessage) {
        ruaMessageInterface(message)
    }

    /**
     * Signature counts as required when bit 0x02 of the first CVMOUTresult byte is set.
     * Contactless counts when bit 0x01 of the first ContactlessInformationOut byte is set. For
     * example, CVMOUTresult "03..." gives 0x03 and 0x02 = 2, so signature is required. Values
     * shorter than two hex characters count as false. The tag's value array is changed in place.
     */
    private fun determineCVM(deviceMessage: RuaMessage, tags: ChipTagHolder) {
        val cvmResult = deviceMessage.data[Parameter.CVMOUTresult] as String?

        val isSignatureRequired = if (cvmResult?.length ?: 0 > 1) {
            (decodeHex(cvmResult!!)[0].toInt() and 0x02) == 2
        } else {
            false
        }
        val contactlessResult = deviceMessage.data[Parameter.ContactlessInformationOut] as String?
        val isContactless =
            if (contactlessResult?.length ?: 0 > 1)
                (decodeHex(contactlessResult!!)[0].toInt() and 0x01) == 1
            else
                false
        if (isContactless || isSignatureRequired) {
            // Set the signature CVM code in the CVM results tag (9F34)
            val tagCVMR = tags.get(0x9F34)
            // Nothing is changed when tag 9F34 is missing or empty.
            if (tagCVMR != null) {
                val data = tagCVMR.value
                if (data.isNotEmpty()) {
                    tagCVMR.value[0] = 0x1E.toByte()
                }
            }
        }
    }

    override fun requiresHostReversal(): Boolean {
        // False when no host response has been stored yet.
        return hostResponseData?.shouldReverseOnFailure() ?: false
    }

    override fun onDeviceRemoved() {
        poiDeviceCallbacks?.deviceRemoved(ruaDevice)
    }

    /**
     * Turns each pair of hex characters into one byte, so "1E02" becomes [0x1E, 0x02]. An odd
     * length fails the check with IllegalStateException, and non-hex characters throw
     * NumberFormatException.
     */
    private fun decodeHex(hex: String): ByteArray {
        check(hex.length % 2 == 0) { "Must have an even length" }
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * additionalMsg is read as "done/total", so "3/12" reports 0.25. A text without "/" throws
     * IndexOutOfBoundsException. A zero total gives Infinity or NaN, because this is double
     * division. Nothing happens when no file-write listener is set.
     */
    private fun onProgressUpdateFirmware(additionalMsg: String?) {
        additionalMsg?.let {
            val ratio = it.split("/")
            val progress = ratio[0].toDouble() / ratio[1].toDouble()
            fileWriteProgress?.invoke(progress)
        }
    }

    private fun onProgressRequireContact(additionalMsg: String?) {
        // The "C00C" value gets the chip-must-be-inserted prompt, followed by the waiting prompt.
        if (additionalMsg == "C00C") {
            updateProgress(
                PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED,
                PoiDeviceProgressMessage.WAITING_FOR_CARD
            )
        } else if (progressHelper.currentMessage != PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN) {
            updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
        }
    }

    private fun onProgressUnknownAID() {
        // BrandNotPresent is set here and stays until resetTransaction, so
        // onProgressTechnicalFallback will not overwrite it.
        fallbackMode = FallbackMode.BrandNotPresent
        updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD)
        logger.i("Unknown Appplication ID. Falling back to swipe since BrandNotPresent.")
    }

    private fun onProgressTechnicalFallback() {
        if (fallbackMode == FallbackMode.BrandNotPresent) {
            // Do not remap a brand not present fallback
            return
        }
        fallbackMode = FallbackMode.Technical
        updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD)
        logger.i("Attempting fallback after too many bad card inserts.")
    }

    /**
     * Throws if the message has no EMVTLVData string. The tag dump is logged before determineCVM
     * runs, so the log shows 9F34 as the device sent it.
     */
    fun deserializeTagLengthValueAndLog(deviceMessage: RuaMessage) {
        RuaTagDeserializer.deserializeTags(
            chipTags,
            deviceMessage[Parameter.EMVTLVData] as String
        )
        logger.v(ChipTagDebugger.getDebugString(chipTags.posTags, doNotLogTags))
        determineCVM(deviceMessage, chipTags)
    }

    fun setProgressListener(listener: PoiDeviceProgressListener?) {
        progressHelper.progressListener = listener
    }

    /**
     * With an afterMessage, the helper shows progressMessage first and then switches to
     * afterMessage after its delay.
     */
    fun updateProgress(progressMessage: PoiDeviceProgressMessage, afterMessage: PoiDeviceProgressMessage? = null) {
        if (afterMessage == null) {
            progressHelper.updateProgress(progressMessage)
        } else {
            progressHelper.updateMessageWithDelay(progressMessage, afterMessage)
        }
    }

    fun updateBatteryInfo(deviceMessage: RuaMessage) {
        // Only successful BatteryInfoWithChargingStatus replies are used. The timestamp is the
        // time the reply is processed.
        if (deviceMessage.command() == Command.BatteryInfoWithChargingStatus && deviceMessage.isSuccess()) {
            val batteryLevel = deviceMessage[Parameter.BatteryLevel] as Int
            val isCharging = deviceMessage[Parameter.IsDeviceCharging] as Boolean
            val batteryInfo = RuaBatteryInfo(batteryLevel, isCharging, Date())
            ruaDevice.props.attachBatteryInfo(batteryInfo)
        }
    }

    /**
     * Only Bluetooth connections are polled. The flag is cleared before scheduling so the first
     * tick can send a request.
     */
    fun startIdlePollIfNeeded() {
        if (ruaDevice.props.connectionType == PoiDeviceConnectionType.BLUETOOTH) {
            isWaitingOnBtPoll.set(false)
            if (btDelaySeconds <= 0) {
                logger.i("Will not poll attached bluetooth device because delay is <= 0.")
                return
            }
            logger.i("Starting BT polling in IDLE state.")
            progressHelper.startIdlePoll(btDelaySeconds.toLong()) {
                // compareAndSet lets at most one battery request be in flight per cleared flag.
                // Ticks that arrive while it is still set are skipped.
                if (isWaitingOnBtPoll.compareAndSet(false, true)) {
                    deviceManager.getBatteryLevelWithChargingStatus(ruaMessageResponseHandler)
                }
            }
        }
    }

    /**
     * Cancels all of the helper's scheduled jobs, not just the poll. If a poll is still in flight,
     * blocks for one second so its reply can be handled.
     */
    fun stopIdlePollIfNeeded() {
        if (ruaDevice.props.connectionType == PoiDeviceConnectionType.BLUETOOTH) {
            logger.i("Stopping BT polling when transitioning from IDLE state.")
            progressHelper.cancelScheduledJobs()
            if (isWaitingOnBtPoll.get()) {
                logger.d("Adding small delay to make sure we finish processing battery poll.")
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Scheduled on the same helper as idle polling, so stopIdlePollIfNeeded also cancels it.
     */
    fun setPendingFailureAction(delayInSeconds: Long, failureAction: () -> Unit) {
        progressHelper.setPendingFailureAction(delayInSeconds, failureAction)
    }

    /**
     * Uses the same cancelScheduledJobs call as stopIdlePollIfNeeded.
     */
    fun stopPendingFailureAction() {
        progressHelper.cancelScheduledJobs()
    }
}
