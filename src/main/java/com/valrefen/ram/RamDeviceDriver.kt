/*
 * Adapts the RAM device to the generic POI driver interface. Most POS calls become
 * PosRequestMessage objects for a DeviceStateMachine that runs on its own thread. Messages from
 * the channel reach the same state machine through messageReceived, and a channel error is turned
 * into a DEVICE_REMOVED request. Listeners, callbacks and the logger are stored in the shared
 * RamContext or the buffered listener, where the flow states read them. A few operations are not
 * supported and throw PoiLibFailureException at once.
 */
package com.valrefen.ram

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
import com.valrefen.poilib.PoiDeviceDisplayCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceInternalDisplayData
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.BufferedEventListener
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.ram.comm.RamChannel
import com.valrefen.ram.comm.RamMessageReceivedCallbacks
import com.valrefen.ram.flow.OfflineState
import com.valrefen.ram.flow.OnlineState

import kotlin.NotImplementedError

class RamDeviceDriver(private val channel: RamChannel, private val device: RamDevice) : PoiDeviceDriver, RamMessageReceivedCallbacks, PoiDeviceDisplayCallbacks {

    /**
     * The state machine gets this context and the buffered listener, so values set through this
     * driver's setters reach the running flow states.
     */
    private val context = RamContext(channel, device)
    private val bufferedListener = BufferedEventListener()
    private val stateMachine = DeviceStateMachine<RamMessage>(context, bufferedListener)
    private var localFiles: String? = null

    /**
     * The channel gets this driver as its callback receiver first. Then the starting OfflineState
     * is set before run() begins on a new thread. One thread is started per driver and nothing
     * here joins or stops it.
     */
    init {
        channel.initWithCallbacks(this)
        stateMachine.setState(OfflineState(context))
        Thread { stateMachine.run() }.start()
    }

    override fun cancel() {
        // Cancel is passed to the state machine like any other request, so the flow state that
        // handles it decides how the current operation ends.
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CANCEL))
    }

    override fun attachEventListener(listener: PoiEventListener?, clearPending: Boolean) {
        bufferedListener.setEventListener(listener, clearPending)
    }
    override fun attachProgressListener(listener: PoiDeviceProgressListener?) {
        context.progressListener = listener
    }

    /**
     * Called from the channel side; it updates the shared card flags that fallbackMode reads.
     */
    override fun updateProgress(message: RamProgress) {
        context.updateProgress(message)
    }

    override fun removeEventListener() {
        bufferedListener.removeEventListener()
    }

    override fun openLane() {
        // openLane and closeLane only pass requests along. getState shows the change only after
        // the state machine has switched to OnlineState or OfflineState.
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.OPEN_LANE))
    }

    override fun closeLane() {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CLOSE_LANE))
    }

    override fun rebootDevice() {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.REBOOT))
    }

    override fun pollDevice() {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.POLL_DEVICE))
    }

    /**
     * OnlineState is reported as OPEN and OfflineState as CLOSED. Every other state the machine
     * holds reports BUSY.
     */
    override fun getState(): PoiDeviceState =
        when (stateMachine.state) {
            is OnlineState -> PoiDeviceState.OPEN
            is OfflineState -> PoiDeviceState.CLOSED
            else -> PoiDeviceState.BUSY
        }

    override fun setDeviceCallbacks(callback: PoiDeviceCallbacks?) {
        context.deviceCallbacks = callback
    }

    override fun deviceRemoved() {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED))
    }

    override fun cardRead(options: CardReadOptions?) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CARD_READ, options))
    }

    override fun beginPayment(options: PaymentOptions) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PAYMENT, options ))
    }

    override fun continuePayment(data: ModifiedPaymentData?) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, data ))
    }

    override fun authorize(data: HostResponseData) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.AUTHORIZATION, data))
    }

    override fun readConfig(configReadRequest: ConfigReadRequest?) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.READ_CONFIG, configReadRequest))
    }

    override fun config(request: ConfigWriteRequest) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.CONFIG, request))
    }

    override fun writeFile(request: FileWriteRequest) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.FILE_WRITE, request))
    }

    override fun promptForTip(tipRequest: PromptForTipRequest) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.PROMPT_TIP, tipRequest))
    }

    override fun promptDcc(dccRates: DccRatesData) {
        // Unsupported operations throw at once on the caller's thread and never reach the state
        // machine.
        throw PoiLibFailureException(
            "Not supported: promptDcc", NotImplementedError()
        )
    }

    override fun getPoiDeviceFiles(request: PoiDeviceFilesRequest) {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_FILES_INFO, request))
    }

    override fun <T> sendRawMessage(message: T) {
        val ramMessage: RamMessage
        try {
            // The cast is checked at run time against RamMessage, so a message of another type
            // fails here on the caller's thread, with the ClassCastException as cause, before
            // anything reaches the state machine.
            ramMessage = message as RamMessage
        } catch (e: ClassCastException) {
            throw PoiLibFailureException("Must send RamMessage to RAM device!", e)
        }
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.SEND_MESSAGE, ramMessage))
    }

    override fun getUnderlyingDevice(): PoiDevice {
            return device
        }

    override fun setLogger(logger: Logger?) {
        // A null logger is replaced by a LogShim, so the context, channel and state machine always
        // share one non-null logger.
        var logger = logger
        if (logger == null) logger = LogShim(null)
        context.logger = logger
        channel.logger = logger
        stateMachine.setLogger(logger)
    }

    override fun loadKeys(keyData: HostResponseData) {
        throw PoiLibFailureException(
            "Not supported: loadKeys", NotImplementedError()
        )
    }

    override fun readDeviceInfo() {
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_INFO))
    }

    override fun displayForm(request: DisplayRequest<*>) {
        // No-op
    }

    override fun lineDisplayRequest(request: LineDisplayRequest) {
        throw PoiLibFailureException(
            "Not supported: lineDisplayRequest", NotImplementedError()
        )
    }

    override fun messageReceived(message: RamMessage?) {
        // The message may be null as received from the channel and is passed on without a check.
        stateMachine.addDeviceMessage(message)
    }

    override fun deviceCommError(message: String, e: Exception) {
        // A communication error is logged and then handled as though the device was removed, so
        // the flow states treat it the same way as an explicit deviceRemoved call.
        context.logger.e(message,e)
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.DEVICE_REMOVED))
    }

    override fun generateDisplayRequest(data: PoiDeviceInternalDisplayData?): DisplayRequest<*> {
        // Returns a request with all three arguments null, whatever data is passed.
        return DisplayRequest<Any>(null, null, null)
    }

    override fun setLocalFilesDirectory(filesDirectoryPath: String?) {
        localFiles = filesDirectoryPath
    }

    override fun setEmvConfigs(emvContact: String, emvCless: String) {
        // Both configurations travel as one array, with emvContact at index 0 and emvCless at
        // index 1.
        stateMachine.addPosMessage(PosRequestMessage(PosRequestMessageType.EMV_CONFIG, arrayOf(emvContact, emvCless)))
    }
}
