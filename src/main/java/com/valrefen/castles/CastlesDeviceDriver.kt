/*
 * Adapts the generic point-of-interaction driver, printer, kiosk and all-in-one interfaces to a
 * Castles device. Most calls become POS request messages queued on a DeviceStateMachine, and
 * replies from the device arrive through messageReceived as device messages on the same machine.
 * That machine runs on its own thread, started at construction in OfflineState, and getState maps
 * its current state to closed, open or busy. A CastlesChannel and a shared CastlesContext hold the
 * device link, callbacks, logger and kiosk and cancel flags, while event listeners are attached to
 * the BufferedEventListener that the machine reports to.
 */
package com.valrefen.castles

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.valrefen.castles.comm.CastlesChannel
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.flow.CastlesContext
import com.valrefen.castles.flow.OfflineState
import com.valrefen.castles.flow.OnlineState
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.DisplayRequest
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.LineDisplayRequest
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.aio.AllInOneDriver
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.BufferedEventListener
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.kiosk.KioskDriver
import com.valrefen.poilib.printer.PrinterDriver
import com.valrefen.poilib.tip.PromptForTipRequest

import kotlin.ReplaceWith

/**
 * Built only inside the module; constructing it opens the channel and starts the state machine
 * thread straight away.
 */
class CastlesDeviceDriver internal constructor(
    private val device: CastlesDevice,
    appContext: Context,
    configManager: CastlesConfigManager,
    private val logger: Logger
) : PoiDeviceDriver, CastlesMessageReceivedListener, PrinterDriver, KioskDriver, AllInOneDriver {

    /**
     * Passes this driver as the channel's message listener, so anything the channel gets from the
     * device comes back through messageReceived.
     */
    private val channel = CastlesChannel(appContext, device, configManager, this, logger)
    private val castlesContext = CastlesContext(device, channel)

    private val bufferedListener = BufferedEventListener()
    /**
     * Given the offline state before the thread in init starts, so the machine's first run begins
     * offline and getState reports CLOSED until it moves on.
     */
    private val stateMachine = DeviceStateMachine<CastlesMessage>(castlesContext, bufferedListener).apply {
        setState(OfflineState(castlesContext))
    }

    /**
     * Path set through setLocalFilesDirectory; stays null until that is called.
     */
    private var localFiles: String? = null

    init {
        // Starts the single thread that drains both queues; property initializers run before this
        // init block, so channel, context and state machine already exist when it starts.
        Thread { stateMachine.run() }.start()
    }

    fun registerActivity(activity: FragmentActivity) = channel.registerActivity(activity)

    fun unregisterActivity() = channel.unregisterActivity()

    @Deprecated(
        message = "Please use AllInOneDriver interfaces instead.",
        replaceWith = ReplaceWith(
            "AllInOneDriver.manualEntry()",
            imports = ["com.valrefen.poilib.aio"]
        )
    )
    /**
     * Passes the view straight to the channel, with no message queued on the state machine.
     */
    fun registerView(viewType: ViewType, view: View) = channel.registerView(viewType, view)

    override fun print(text: String) = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PRINT, text))

    /**
     * The channel calls this for device traffic, and manualEntry reuses it to inject a message as
     * though it came from the device.
     */
    override fun messageReceived(message: CastlesMessage) = stateMachine.addDeviceMessage(message)

    override fun cancel() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CANCEL))

    /**
     * The clearPending flag goes unchanged to the buffered listener, which decides what becomes of
     * events held while no listener was set.
     */
    override fun attachEventListener(listener: PoiEventListener?, clearPending: Boolean) {
        bufferedListener.setEventListener(listener, clearPending)
    }

    override fun attachProgressListener(listener: PoiDeviceProgressListener?) {
        castlesContext.setProgressListener(listener)
    }

    override fun removeEventListener() = bufferedListener.removeEventListener()

    override fun openLane() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.OPEN_LANE))

    override fun closeLane() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CLOSE_LANE))

    override fun rebootDevice() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.REBOOT))

    override fun pollDevice() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.POLL_DEVICE))

    /**
     * Any state other than offline or online, such as one in the middle of a payment, is reported
     * as BUSY.
     */
    override fun getState(): PoiDeviceState = when(stateMachine.getState()) {
        is OfflineState -> PoiDeviceState.CLOSED
        is OnlineState -> PoiDeviceState.OPEN
        else -> PoiDeviceState.BUSY
    }

    override fun setDeviceCallbacks(callback: PoiDeviceCallbacks?) { castlesContext.deviceCallbacks = callback }

    override fun deviceRemoved() = stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED))

    override fun cardRead(options: CardReadOptions?) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CARD_READ, options))

    override fun beginPayment(options: PaymentOptions) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PAYMENT, options))

    override fun continuePayment(data: ModifiedPaymentData?) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, data))

    override fun authorize(data: HostResponseData) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.AUTHORIZATION, data))

    override fun readConfig(configReadRequest: ConfigReadRequest?) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.READ_CONFIG, configReadRequest))

    override fun config(request: ConfigWriteRequest) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONFIG, request))

    override fun writeFile(request: FileWriteRequest) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.FILE_WRITE, request))

    override fun promptForTip(tipRequest: PromptForTipRequest) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PROMPT_TIP, tipRequest))

    override fun promptDcc(dccRates: DccRatesData) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PROMPT_DCC, dccRates))

    override fun getPoiDeviceFiles(request: PoiDeviceFilesRequest) =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_FILES_INFO, request))

    /**
     * A message that is not a CastlesMessage fails the cast and is rejected with
     * PoiLibFailureException, with the ClassCastException as its cause, before anything is queued.
     */
    @Throws(PoiLibFailureException::class)
    override fun <T : Any?> sendRawMessage(message: T) =
        stateMachine.addPosMessage(PosRequestMessage(
            PosRequestMessageType.SEND_MESSAGE,
            try { message as CastlesMessage } catch (ex: ClassCastException) {
                throw PoiLibFailureException("Must send CastlesMessage to Castles device!", ex)
            }
        ))

    @Throws(PoiLibFailureException::class)
    override fun displayForm(request: DisplayRequest<*>) {
        // displayForm, loadKeys and lineDisplayRequest are not supported by this driver and throw
        // on every call.
        throw PoiLibFailureException("Not supported: displayForm", NotImplementedError())
    }

    override fun getUnderlyingDevice(): PoiDevice? = device

    /**
     * A null logger is replaced with LogShim(null) and handed to the context, state machine and
     * channel alike; the constructor's logger, which languageSelection uses, is not changed.
     */
    override fun setLogger(logger: Logger?) {
        val theLogger = logger ?: LogShim(null)
        castlesContext.logger = theLogger
        stateMachine.setLogger(theLogger)
        channel.setLogger(theLogger)
    }

    @Throws(PoiLibFailureException::class)
    override fun loadKeys(keyData: HostResponseData) {
        throw PoiLibFailureException("Not supported: loadKeys", NotImplementedError())
    }

    override fun readDeviceInfo() =
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_INFO))

    @Throws(PoiLibFailureException::class)
    override fun lineDisplayRequest(request: LineDisplayRequest) {
        throw PoiLibFailureException("Not supported: lineDisplayRequest", NotImplementedError())
    }

    override fun setLocalFilesDirectory(filesDirectoryPath: String?) {
        localFiles = filesDirectoryPath
    }

    /**
     * Sends the two EMV configuration strings as a single two-element array, contact first and
     * contactless second.
     */
    override fun setEmvConfigs(emvContact: String, emvCless: String) =
        stateMachine.addPosMessage(PosRequestMessage(
            PosRequestMessageType.EMV_CONFIG, arrayOf(emvContact, emvCless)
        ))

    /**
     * Kiosk entry and exit go straight to the context rather than through the state machine queue.
     */
    override fun enterKiosk() = castlesContext.enterKioskMode()

    override fun exitKiosk() = castlesContext.exitKioskMode()

    /**
     * Sets the context's userCancel flag before queuing the same CANCEL request that cancel()
     * sends, so the flag is already set when the state machine thread takes that request.
     */
    override fun userCancel() {
        castlesContext.userCancel = true
        cancel()
    }

    /**
     * Queued as a device message, not as a POS request, so the state machine handles it as if the
     * terminal had sent it.
     */
    override fun manualEntry() = messageReceived(CastlesMessage.ManualEntry)

    /**
     * Only logs, because this device offers no language selection.
     */
    override fun languageSelection() {
        logger.d("Language selection not supported on Castles.")
    }

}
