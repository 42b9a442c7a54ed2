/*
 * Handles POS requests and device replies while the RAM device is idle and ready. Initialization
 * clears transaction data and can report the lane as open. It then either stops an active EMV
 * reader or shows the idle screen, and the reader's Stop reply itself triggers the idle screen. A
 * request that arrives while the context waits for the screensaver is held and replayed once the
 * IdleScreen reply comes back. Most request types hand off by assigning nextState, while poll,
 * reboot and raw sends are answered here, with status recording which reply is awaited.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage

/**
 * The state where the device is ready for a regular operation.
 */
internal class OnlineState(context: RamContext,
                           private val sendLaneOpenOnInit: Boolean = false,
                           private val showIdleScreen: Boolean = true) : AbstractRamState(context) {
    /**
     * Records which device reply this state is waiting for; only INACTIVE lets poll and reboot
     * write to the device.
     */
    private enum class Status {
        INACTIVE,
        GET_DATE,
        WAITING_FOR_DIRECT_MESSAGE
    }

    private var status: Status = Status.INACTIVE
    /**
     * Holds the message last written for SEND_MESSAGE; a device reply equal to it completes that
     * request.
     */
    private var rawMessage: RamMessage? = null
    /**
     * Holds only one deferred request, so a second request arriving before the idle screen
     * replaces the first.
     */
    private var pendingPosMessage: PosRequestMessage? = null

    override fun init() {
        context.resetTransactionData()

        if (sendLaneOpenOnInit) {
            context.deviceCallbacks?.onLaneOpened(context.device as PoiDevice)
        }

        // An active reader is stopped first and the idle screen follows from the Stop reply, so
        // showIdleScreen only matters when the reader is already inactive.
        if(context.readerActive) {
            context.writeMessage(RamMessage.Emv.Stop)
        }
        else if(showIdleScreen) {
            context.writeMessage(RamMessage.Display.IdleScreen)
        }
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        // Deferring the request lets it be handled after the IdleScreen reply resets status to
        // INACTIVE.
        if(context.waitingForScreensaver()) {
            context.logger.d("Pending Idle")
            pendingPosMessage = posMessage
            return
        }
        when (posMessage.type) {
            PosRequestMessageType.CLOSE_LANE -> {
                nextState = OfflineState(context)
            }
            PosRequestMessageType.PAYMENT -> {
                val opts = (posMessage.data as PaymentOptions)
                if (opts.transactionType == PaymentTransactionType.REFUND)
                    nextState = EmvRefundState(context, posMessage, opts)
                else
                    nextState = EmvReadState(context, posMessage, opts)
            }
            PosRequestMessageType.CARD_READ -> {
                nextState = CardReadState(context, posMessage)
            }
            PosRequestMessageType.FILE_WRITE -> {
                passPosRequestMessageToNextState(posMessage)
                nextState = FileWriteState(context, true)
            }
            PosRequestMessageType.POLL_DEVICE -> {
                // Repeated polls during an outstanding date read write nothing more; the
                // ReadDateTime reply resets status and reports the poll as complete.
                if (status == Status.INACTIVE) {
                    status = Status.GET_DATE
                    context.writeMessage(RamMessage.Reader.ReadDateTime)
                }
            }
            PosRequestMessageType.REBOOT -> {
                // Status is left unchanged here, and the ResetPINPad reply is only logged.
                if (status == Status.INACTIVE) {
                    context.writeMessage(RamMessage.Reader.ResetPINPad)
                }
            }
            PosRequestMessageType.EMV_CONFIG -> {
                @Suppress("UNCHECKED_CAST")
                val payload = posMessage.data as Array<String>
                // Exactly two strings are required, and element 1 is passed to EmvConfigState
                // before element 0.
                require(payload.size == 2) { "Invalid EMV Data" }
                passPosRequestMessageToNextState(posMessage)
                nextState = EmvConfigState(context, true, payload[1], payload[0])
            }
            PosRequestMessageType.CONFIG -> {
                passPosRequestMessageToNextState(posMessage)
                nextState = DeviceConfigState(context, true)
            }
            PosRequestMessageType.READ_CONFIG -> {
                passPosRequestMessageToNextState(posMessage)
                nextState = DeviceConfigState(context, true)
            }
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                // A null request or a null file list yields an empty array, so FileReadState
                // receives zero names.
                val fileNames = (posMessage.data as PoiDeviceFilesRequest?)?.files?.toTypedArray() ?: emptyArray()
                passPosRequestMessageToNextState(posMessage)
                nextState = FileReadState(context, true, fileNames)
            }
            PosRequestMessageType.DEVICE_REMOVED -> {
                handleDeviceRemovedEvent()
            }
            PosRequestMessageType.SEND_MESSAGE -> {
                val message = posMessage.data as RamMessage
                context.writeMessage(message)
                rawMessage = message
                // Until the matching reply arrives, status stays WAITING_FOR_DIRECT_MESSAGE, which
                // blocks poll and reboot.
                status = Status.WAITING_FOR_DIRECT_MESSAGE
            }
            PosRequestMessageType.PROMPT_TIP -> {
                nextState = TipPromptState(context, posMessage)
            }
            else -> {
                val errorPoiEvent = InformationalPoiEvent("Currently unable to handle message: " + posMessage.type!!.name)
                setEvent(errorPoiEvent)
            }
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        // The comparison with rawMessage comes before the type checks, so the reply to a direct
        // send is reported as DIRECT_MESSAGE even if it is a Stop, IdleScreen or other typed
        // message.
        if (deviceMessage == rawMessage) {
            setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DIRECT_MESSAGE, deviceMessage.deviceResponse))
            rawMessage = null
            status = Status.INACTIVE
        }
        else if(deviceMessage is RamMessage.Emv.Stop) {
            context.readerActive = false
            context.writeMessage(RamMessage.Display.IdleScreen)
        }
        else if(deviceMessage is RamMessage.Display.IdleScreen) {
            status = Status.INACTIVE
            // Replaying a deferred request returns early and skips the IDLE progress notification.
            pendingPosMessage?.let { msg ->
                handlePosMessage(msg)
                pendingPosMessage = null
                return
            }
            context.logger.v("Reset to idle screen!")
            context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.IDLE)
        }
        else if(deviceMessage is RamMessage.Reader.ReadDateTime) {
            status = Status.INACTIVE
            setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
        }
        else if(deviceMessage is RamMessage.Reader.ResetPINPad) {
            context.logger.i("Device is rebooting")
        }
        else {
            // Device replies of any other type are reported as informational events that name the
            // message class.
            setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage::class.java.simpleName}"))
        }
    }
}
