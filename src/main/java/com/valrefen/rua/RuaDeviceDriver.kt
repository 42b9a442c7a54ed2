/*
 * Adapts POI driver calls onto a DeviceStateMachine of RuaMessage. Most request methods only wrap
 * their argument in a PosRequestMessage with a type and give it to the state machine, without
 * waiting for a result. That machine runs on its own thread and starts in RuaOfflineState.
 * Device-side messages enter the same machine through the context's ruaMessageInterface. The
 * RuaContext is shared state: it holds the config, logger, callbacks, progress listener and AID
 * selection callback that these setters change. Unsupported features throw PoiLibFailureException
 * on the caller's thread.
 */
package com.valrefen.rua

import android.content.Context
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
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.AUTHORIZATION
import com.valrefen.poilib.PosRequestMessageType.CANCEL
import com.valrefen.poilib.PosRequestMessageType.CARD_READ
import com.valrefen.poilib.PosRequestMessageType.CLOSE_LANE
import com.valrefen.poilib.PosRequestMessageType.CONFIG
import com.valrefen.poilib.PosRequestMessageType.CONTINUE_PAYMENT
import com.valrefen.poilib.PosRequestMessageType.DEVICE_FILES_INFO
import com.valrefen.poilib.PosRequestMessageType.DEVICE_INFO
import com.valrefen.poilib.PosRequestMessageType.DEVICE_REMOVED
import com.valrefen.poilib.PosRequestMessageType.FILE_WRITE
import com.valrefen.poilib.PosRequestMessageType.OPEN_LANE
import com.valrefen.poilib.PosRequestMessageType.PAYMENT
import com.valrefen.poilib.PosRequestMessageType.POLL_DEVICE
import com.valrefen.poilib.PosRequestMessageType.REBOOT
import com.valrefen.poilib.aidselection.AidSelectionCallback
import com.valrefen.poilib.aidselection.AidSelectionDriver
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.BufferedEventListener
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.rua.flow.RuaOfflineState
import com.valrefen.rua.flow.RuaOnlineState

/**
 * Driver for the RUA device types.  This connects to the
 * RUA androidLibs to perform the device actions
 */
internal class RuaDeviceDriver(
        config: RuaConfig,
        private val ruaDevice: RuaDevice,
        private val logger: Logger,
        androidContext: Context
): PoiDeviceDriver, AidSelectionDriver {

    /**
     * The !! throws during construction if the application context is null. The logger is assigned
     * on the context right after it is built.
     */
    internal val context = RuaContext(config, ruaDevice, androidContext.applicationContext!!).also {
        it.logger = logger
    }

    /**
     * The state machine keeps this single instance. Listeners attached or removed later are
     * swapped inside it, not on the state machine.
     */
    private val bufferedListener = BufferedEventListener()

    private val stateMachine = DeviceStateMachine<RuaMessage>(context, bufferedListener)

    /**
     * Order matters here. The message interface and the initial offline state are set before the
     * thread starts, so run() never begins without a state or a route for device messages.
     */
    init {
        // Assign the state machine message adder to the context so it can
        // raise/add messages for the RUA SDK/
        context.ruaMessageInterface = { stateMachine.addDeviceMessage(it) }

        // Set the initial state of the state machine
        stateMachine.setState(RuaOfflineState(context))

        // Start the state machine execution on a background thread.
        Thread {
            // Runs on a new thread, so the constructor returns without waiting for the machine.
            stateMachine.run()
        }.start()

        stateMachine.setLogger(logger)
    }

    /**
     * Like the other queued requests, this only hands a message to the state machine. Nothing is
     * returned here.
     */
    override fun cancel() {
        stateMachine.addPosMessage(PosRequestMessage(CANCEL))
    }

    /**
     * The clearList flag is passed to the buffered listener unchanged.
     */
    override fun attachEventListener(listener: PoiEventListener?, clearList: Boolean) {
        bufferedListener.setEventListener(listener, clearList)
    }

    override fun removeEventListener() {
        bufferedListener.removeEventListener()
    }

    override fun openLane() {
        stateMachine.addPosMessage(PosRequestMessage(OPEN_LANE))
    }

    override fun closeLane() {
        stateMachine.addPosMessage(PosRequestMessage(CLOSE_LANE))
    }

    override fun rebootDevice() {
        stateMachine.addPosMessage(PosRequestMessage(REBOOT))
    }

    override fun pollDevice() {
        stateMachine.addPosMessage(PosRequestMessage(POLL_DEVICE))
    }

    /**
     * Maps the current state machine state to a [PoiDeviceState]:
     * offline is closed, online is open, anything else is busy.
     */
    override fun getState(): PoiDeviceState {
        // The state is read on the caller's thread while the machine thread may change it, so the
        // result is a snapshot that can already be out of date.
        return when (stateMachine.state) {
            is RuaOfflineState -> PoiDeviceState.CLOSED
            is RuaOnlineState -> PoiDeviceState.OPEN
            else -> PoiDeviceState.BUSY
        }
    }

    override fun setDeviceCallbacks(callbacks: PoiDeviceCallbacks?) {
        context.poiDeviceCallbacks = callbacks
    }

    override fun deviceRemoved() {
        stateMachine.addPosMessage(PosRequestMessage(DEVICE_REMOVED))
    }

    /**
     * The nullable options go into the message as its payload unchanged. The same applies to
     * beginPayment, continuePayment, authorize, config and writeFile.
     */
    override fun cardRead(options: CardReadOptions?) {
        stateMachine.addPosMessage(PosRequestMessage(CARD_READ, options))
    }

    override fun beginPayment(options: PaymentOptions?) {
        stateMachine.addPosMessage(PosRequestMessage(PAYMENT, options))
    }

    override fun continuePayment(data: ModifiedPaymentData?) {
        stateMachine.addPosMessage(PosRequestMessage(CONTINUE_PAYMENT, data))
    }

    override fun authorize(data: HostResponseData?) {
        stateMachine.addPosMessage(PosRequestMessage(AUTHORIZATION, data))
    }

    override fun config(request: ConfigWriteRequest?) {
        stateMachine.addPosMessage(PosRequestMessage(CONFIG, request))
    }

    override fun writeFile(request: FileWriteRequest?) {
        stateMachine.addPosMessage(PosRequestMessage(FILE_WRITE, request))
    }

    override fun readConfig(request: ConfigReadRequest?) {
        // Unlike the other unsupported calls, this one carries a NotImplementedError cause instead
        // of the numeric code.
        throw PoiLibFailureException("Not supported: config", NotImplementedError())
    }

    override fun promptForTip(tipRequest: PromptForTipRequest?) {
        // The exception is thrown synchronously to the caller and is not delivered through the
        // event listener.
        throw PoiLibFailureException("Cannot prompt for tip on device with no screen", 3140)
    }

    override fun promptDcc(dccRates: DccRatesData?) {
        throw PoiLibFailureException("DCC is not supported", 3140)
    }

    override fun getPoiDeviceFiles(request: PoiDeviceFilesRequest) {
        stateMachine.addPosMessage(PosRequestMessage(DEVICE_FILES_INFO, request))
    }

    override fun <T> sendRawMessage(message: T) {
        throw PoiLibFailureException("Send raw message is not supported for RUA", 3140)
    }

    /**
     * Does nothing; the path is ignored.
     */
    override fun setLocalFilesDirectory(filesDirectoryPath: String?) {}

    override fun displayForm(displayRequest: DisplayRequest<*>?) {
        throw PoiLibFailureException("Device has no screen for display", 3140)
    }

    override fun readDeviceInfo() {
        stateMachine.addPosMessage(PosRequestMessage(DEVICE_INFO))
    }

    /**
     * Returns the same RuaDevice that created this driver.
     */
    override fun getUnderlyingDevice(): RuaDevice = ruaDevice

    /**
     * Replaces only the logger held by the context. The state machine keeps the logger it was
     * given in init.
     */
    override fun setLogger(logger: Logger) {
        context.logger = logger
    }

    override fun loadKeys(keyData: HostResponseData?) {
        throw PoiLibFailureException("Interac is not supported", 3140)
    }

    /**
     * Stored on the shared context, which the state machine was also given.
     */
    override fun attachProgressListener(listener: PoiDeviceProgressListener?) {
        context.setProgressListener(listener)
    }

    override fun lineDisplayRequest(request: LineDisplayRequest?) {
        throw PoiLibFailureException("Line Display is not supported for RUA", 3140)
    }

    override fun setEmvConfigs(configFile1: String?, configFile2: String?) {
        throw PoiLibFailureException("EMV Config is not supported for RUA", 3140)
    }

    /**
     * Stored on the shared context. Passing null replaces any earlier callback with none.
     */
    override fun registerAidSelectionCallback(callback: AidSelectionCallback?) {
        context.aidSelectionCallback = callback
    }
}
