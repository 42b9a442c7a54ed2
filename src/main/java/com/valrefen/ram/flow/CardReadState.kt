/*
 * Runs one magnetic-stripe card read on a RAM reader as a small state machine driven by the
 * `status` field. A CARD_READ request from the POS shows the swipe prompt. The device's reply to
 * that prompt starts the stripe read. The stripe data is turned into `rawCardData`, and then the
 * key serial number (KSN) is requested and attached. The last step is a display clear, whose reply
 * either throws a stored error or sends the card data and moves to `OnlineState`. Any error reply
 * from the device goes through `deviceError`, so every path ends at a `Display.Clear` handled by
 * `handleClear`.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamStatus.RamError
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamCardDataConverter
import com.valrefen.ram.card.RamRawCardData

internal class CardReadState(
    context: RamContext,
    posRequestMessage: PosRequestMessage,
    private val cardDataConverter: RamCardData.Converter = RamCardDataConverter
) : AbstractReaderActiveState(context, posRequestMessage) {
    /**
     * Filled only by a successful conversion in `handleMsrData` and read only there.
     */
    private var card: RamCardData? = null
    private var paymentMessage: PosRequestMessage? = null
    /**
     * Set only by an accepted CARD_READ. It decides whether `handleClear` sends a CARD_DATA event
     * and whether a failed conversion falls back or rethrows.
     */
    private var isRawCardRead = false

    // Stuff for calculating card data after card read
    private var rawCardData: RamRawCardData? = null

    /**
     * Kept by `deviceError` so that `handleClear` can throw it once the display has been cleared.
     */
    private var errorMessage: RamError? = null

    private var status = Status.INACTIVE

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        when (posMessage.type) {
            // A CARD_READ is taken only while INACTIVE, so a repeat request during a read is
            // silently dropped.
            PosRequestMessageType.CARD_READ -> if (status == Status.INACTIVE) {
                paymentMessage = posMessage
                val options = posMessage.data as CardReadOptions?
                if (options != null) {
                    context.logger.i("Ignoring CardReadOptions since RAM does not support it.")
                }
                status = Status.CARD_READ
                // The device's reply to this text is what starts the stripe read in
                // `handleDeviceMessage`.
                context.writeMessage(RamMessage.DisplayText(context.config.language.swipeCard()))
                isRawCardRead = true
            }
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            PosRequestMessageType.CANCEL -> {
                context.logger.d("Attempting to cancel transaction in progress.")
                context.writeMessage(RamMessage.CancelWait)
            }
            PosRequestMessageType.CLOSE_LANE -> context.writeMessage(RamMessage.Reader.ReadDateTime)
            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        // This local shadows the `status` field. An error reply to any message type stops the read
        // before dispatch.
        val status = deviceMessage.messageStatus
        if (status is RamError) {
            deviceError(status)
            return
        }
        // Each device reply moves the flow one step: text shown, then stripe read, then KSN, then
        // clear.
        when (deviceMessage) {
            is RamMessage.ReadMagneticStripe -> handleMsrData(deviceMessage)
            is RamMessage.Display.Clear -> handleClear()
            is RamMessage.DisplayText -> context.writeMessage(RamMessage.ReadMagneticStripe(0))
            is RamMessage.GetKsn -> handleGetKsn(deviceMessage)
            else -> super.handleDeviceMessage(deviceMessage)
        }
    }

    private fun handleClear() {
        // In ERROR_STOP this throws instead of completing, so no event is sent and the state is
        // not changed.
        if (status == Status.ERROR_STOP && errorMessage != null) {
            val message = errorMessage!!
            // A POS cancel is reported with a fixed message and code. Other errors use their own
            // message and code.
            if (message is RamError.PosCanceled)
                throw PoiLibFailureException("POS Abort", 3137)
            else
                throw PoiLibFailureException(message.message, message.errorCode)
        }
        if (isRawCardRead) {
            setEvent(RequestCompletePoiEvent(ResultType.CARD_DATA, rawCardData))
        }
        status = Status.INACTIVE
        setNextState(OnlineState(context))
    }

    private fun handleGetKsn(getKsnMessage: RamMessage) {
        // KSN replies are ignored unless one was requested by `getKsn`.
        if (status != Status.GET_KSN_RAW_CARD) {
            return
        }
        val ksnData = getKsnMessage.deviceResponse
        // An empty KSN reply leaves `rawCardData` without encryption, but the clear is still sent,
        // so the flow completes.
        if (ksnData.size() != 0)
            rawCardData!!.setEncryption(ksnData, context.logger)
        context.writeMessage(RamMessage.Display.Clear)
    }

    private fun handleMsrData(msg: RamMessage) {
        try {
            card = cardDataConverter.cardFromRawMsrData(msg.deviceResponse)
            if (isRawCardRead) {
                rawCardData = RamRawCardData(
                    card!!.encryptedTrack1(),
                    card!!.encryptedTrack2()!!,
                    null,
                    card!!.encryptionMode(),
                    card!!.entryMode(),
                    card!!.ksn(),
                    card!!.encryptedTrackCombined(),
                    card!!.encryptedTrack1(),
                    card!!.encryptedTrack2()
                )
            }
        } catch (e: Exception) {
            // Outside a raw read, a bad conversion is recorded as BadCardRead and rethrown. In a
            // raw read, the bytes are parsed directly instead.
            if (!isRawCardRead) {
                deviceError(RamError.BadCardRead)
                throw e
            } else {
                rawCardData = RamRawCardData.cardFromRawMsrData(msg.deviceResponse)
            }
        }
        // This is reached after either a successful conversion or the raw fallback.
        getKsn()
    }

    private fun deviceError(error: RamError) {
        status = Status.ERROR_STOP
        errorMessage = error
        // The reply to this clear lands in `handleClear`, which throws the stored error.
        context.writeMessage(RamMessage.Display.Clear)
    }

    private fun getKsn() {
        status = Status.GET_KSN_RAW_CARD
        context.writeMessage(RamMessage.GetKsn)
    }

    private enum class Status {
        INACTIVE, CARD_READ, ERROR_STOP, GET_KSN_RAW_CARD
    }
}
