/*
 * Handles point-of-sale requests while the lane is open, in the same state machine as
 * OfflineState. Each time init runs it resets the transaction, optionally reports the lane as
 * opened and shows the idle progress message. Card reads, payments, tip prompts and file listing
 * hand the request to a dedicated state, while closing the lane returns to OfflineState. Polls,
 * device info and file writes are answered in place. Printing runs in the background, and its
 * outcome arrives later as a device message that handleDeviceMessage turns into a print success or
 * failure event.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.CastlesPrinterDispatcher
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.io.CastlesFileManager
import com.valrefen.castles.util.BatteryInfoRetriever
import com.valrefen.castles.util.RebootUtil
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.*
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OnlineState(
        context: CastlesContext,
        private val fileManager: CastlesFileManager,
        private val printerDispatcher: CastlesPrinterDispatcher,
        private val batteryInfoRetriever: BatteryInfoRetriever,
        private val configManager: CastlesConfigManager,
        private val rebootUtil: RebootUtil,
        private val sendLaneOpenMessageOnInit: Boolean = false
) : AbstractCastlesState(context) {

    /**
     * Takes all collaborators from context.channel. The flag defaults to false, so only a caller
     * that passes true, as OfflineState does on OPEN_LANE, triggers the lane-opened callback.
     */
    constructor(context: CastlesContext, sendLaneOpenMessageOnInit: Boolean = false) : this(
            context = context,
            fileManager = context.channel.fileManager,
            printerDispatcher = context.channel.printerDispatcher,
            batteryInfoRetriever = context.channel.batteryInfoRetriever,
            configManager = context.channel.configManager,
            rebootUtil = context.channel.rebootUtil,
            sendLaneOpenMessageOnInit = sendLaneOpenMessageOnInit
    )

    override fun init() {
        super.init()
        // The transaction is reset on every call to init, before any callback or progress update.
        context.resetTransaction()
        if (sendLaneOpenMessageOnInit) {
            // When deviceCallbacks is null, no lane-opened notice is sent.
            context.deviceCallbacks?.onLaneOpened(context.device)
        }
        context.updateProgress(PoiDeviceProgressMessage.IDLE)
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        when (posMessage.type) {
            POLL_DEVICE ->
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
            DEVICE_INFO -> {
                // first gather updated device info
                context.device.properties.extraDeviceData?.let{
                    val newBatteryLevel = batteryInfoRetriever.getBatteryLevel()
                    context.device.properties.unitData = it.copy(
                            chargeStatus = batteryInfoRetriever.getBatteryStatus(),
                            batteryLevel = newBatteryLevel
                    )
                }
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
            }
            CLOSE_LANE -> {
                // The state is switched before the callbacks hear that the lane closed.
                setNextState(OfflineState(context))
                context.deviceCallbacks?.onLaneClosed(context.device)
            }
            CARD_READ -> {
                // A null payload falls back to default CardReadOptions; a payload of another type
                // throws ClassCastException.
                val cardReadOptions = posMessage.data as CardReadOptions? ?: CardReadOptions()
                passPosRequestMessageToNextState(posMessage)
                setNextState(CardReadState(context, cardReadOptions))
            }
            PAYMENT -> {
                // Payments also go to CardReadState, with default options from the builder when
                // the payload is null.
                val paymentOptions = posMessage.data as PaymentOptions? ?: PaymentOptions.PaymentOptionsBuilder().build()
                passPosRequestMessageToNextState(posMessage)
                setNextState(CardReadState(context, paymentOptions))
            }
            FILE_WRITE -> {
                // The same write rules apply as in OfflineState: an empty file throws, and the
                // config file name routes the stream to configManager.
                val fileWriteRequest = posMessage.data as FileWriteRequest
                if (fileWriteRequest.size == 0L)  {
                    throw IllegalArgumentException("File [${fileWriteRequest.filename}] is empty!")
                }
                if (fileWriteRequest.filename.endsWith("castlesPOI.config.json")) {
                    configManager.save(fileWriteRequest.inputStream)
                } else {
                    fileManager.saveFile(fileWriteRequest)
                }
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE, FileWriteResponse(fileWriteRequest.filename, false)))
            }
            DEVICE_FILES_INFO -> {
                passPosRequestMessageToNextState(posMessage)
                setNextState(FileReadState(context, this))
            }
            PRINT -> {
                // Printing runs in GlobalScope, so this handler returns at once and sets no event;
                // the result arrives later as PrintJobComplete or PrinterError. A non-String
                // payload throws inside the coroutine, not in this handler.
                GlobalScope.launch{
                    printerDispatcher.print(posMessage.data as String)
                }
            }
            PROMPT_TIP -> {
                // Here the next state is set before the request is passed on, the reverse of the
                // order used for card reads and file listing.
                setNextState(TipPromptState(context))
                passPosRequestMessageToNextState(posMessage)
            }
            REBOOT -> {
                // No event is set for a reboot request.
                rebootUtil.reboot()
            }
            else ->
                setEvent(InformationalPoiEvent("Message not supported at this time: " + posMessage.type))
        }
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage?) {
        logDeviceMessage(deviceMessage)
        // A null device message falls to the else branch and is reported as unsupported; a printer
        // error carries its status into the failure event.
        when (deviceMessage) {
            is CastlesMessage.PrintJobComplete -> setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PRINT_SUCCESS, null))
            is CastlesMessage.PrinterError -> setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PRINT_FAILURE, deviceMessage.status))
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: $deviceMessage"))
        }
    }

}
