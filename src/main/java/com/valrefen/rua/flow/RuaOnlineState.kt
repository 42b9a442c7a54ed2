/*
 * Idle state for a connected reader. On entry it resets the transaction, optionally reports the
 * lane as opened, and brings up the idle screen, either at once or after addDelay(5000) so a
 * prompt already on screen stays visible. Until that screen change is answered by a DisplayText
 * reply, status is not INACTIVE and incoming POS requests are parked; initComplete then starts
 * idle polling and replays the parked request. Once INACTIVE, requests are either answered here
 * (open, cancel, poll, reboot) or handed to a card-read or file state after idle polling stops.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.Parameter

// Expects: DISPLAY_CONTROL, and other commands
internal class RuaOnlineState(
    context: RuaContext,
    private val sendLaneOpenMessageOnInit: Boolean = false,
    private val delayInitForPrompt: Boolean = false
) : RuaAbstractState(context) {

    /**
     * INACTIVE means requests are processed; the other two values record which DisplayText reply
     * init is still waiting for.
     */
    var status = Status.INACTIVE; private set
    enum class Status {
        INACTIVE, WAITING_PROMPT_END, WAITING_FOR_IDLE_SCREEN
    }

    /**
     * Holds only one request, so a second request arriving while status is not INACTIVE overwrites
     * the first.
     */
    var pendingPosRequestMessage: PosRequestMessage? = null
    /**
     * Set by POLL_DEVICE and cleared only by a battery reply; while it is true every POS request
     * is dropped with an informational event.
     */
    private var isWaitingOnPollResult = false

    override fun init() {
        context.logger.d("Transitioned back into RuaOnlineState")
        context.resetTransaction()
        if (sendLaneOpenMessageOnInit) {
            context.poiDeviceCallbacks?.onLaneOpened(context.ruaDevice as PoiDevice)
        }
        if (delayInitForPrompt) {
            // When a prompt is set to delay startup, we should be displaying something (kiosk mode,
            // transaction success/failure prompt, etc.), so there's no need to force the display.
            // But to prevent the "securedbyfreedompay" image from appearing prematurely, we can add
            // a delay which changes the screen after 5 seconds.
            context.addDelay(5000)
            // In this case the next DisplayText reply triggers the idle screen update rather than
            // completing init.
            status = Status.WAITING_PROMPT_END
        } else if (context.updateDisplay(DisplayControlScreens.SECURED_BY_VALREFEN)) {
            // updateDisplay returned true, so a DisplayText reply is expected; when it returns
            // false no reply is awaited and init completes at once.
            status = Status.WAITING_FOR_IDLE_SCREEN
        } else {
            initComplete()
        }
    }

    private fun initComplete() {
        context.startIdlePollIfNeeded()
        status = Status.INACTIVE
        // The replay runs after status is set to INACTIVE, so the parked request is acted on
        // instead of being parked again.
        pendingPosRequestMessage?.let { handlePosMessage(it) }
        pendingPosRequestMessage = null
    }

    // Some of the operations handled:
    // - "open": send event that lane is open (already open)
    // - "close": send poicallback onLaneClosed()
    // - "payment" or "card_read" (start CardReadState). The pos passes along the posMessage + data.
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        // This check comes before the status check, so requests arriving during a poll are dropped
        // rather than parked.
        if (isWaitingOnPollResult) {
            setEvent(InformationalPoiEvent("Pos request ignored because in middle of op: POLLING."))
        } else if (status != Status.INACTIVE) {
            pendingPosRequestMessage = posMessage
        } else when (posMessage.getType()) {
            PosRequestMessageType.OPEN_LANE -> {
                setEvent(InformationalPoiEvent("Lane already opened."))
                logger.i("Lane already opened.")
            }
            PosRequestMessageType.CLOSE_LANE -> {
                context.poiDeviceCallbacks?.onLaneClosed(context.ruaDevice as PoiDevice)
                setNextState(RuaOfflineState(context))
            }
            PosRequestMessageType.PAYMENT,
            PosRequestMessageType.CARD_READ -> {
                passPosRequestMessageToNextState(posMessage)
                nextState(RuaCardReadState(context))
            }
            PosRequestMessageType.CANCEL -> {
                setEvent(InformationalPoiEvent("Ignoring cancel event."))
                logger.i("Ignoring cancel event.")
            }
            PosRequestMessageType.DEVICE_REMOVED -> super.handlePosMessage(posMessage)
            PosRequestMessageType.POLL_DEVICE -> {
                // isWaitingOnBtPoll lives on the shared context, so if a battery query is already
                // outstanding no second one is sent and this request waits for that reply.
                if (context.isWaitingOnBtPoll.compareAndSet(false, true)) {
                    context.deviceManager
                        .getBatteryLevelWithChargingStatus(context.ruaMessageResponseHandler)
                }
                isWaitingOnPollResult = true
            }
            PosRequestMessageType.FILE_WRITE -> {
                passPosRequestMessageToNextState(posMessage)
                nextState(RuaFileWriteState(context, true))
            }
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                passPosRequestMessageToNextState(posMessage)
                nextState(RuaFileReadState(context, this))
            }
            PosRequestMessageType.REBOOT -> {
                context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
            }
            else -> {
                handleUnknownMessageEvent(posMessage)
            }
        }
    }

    /**
     * Every hand-off to a card-read or file state goes through here; CLOSE_LANE calls setNextState
     * directly and leaves idle polling alone.
     */
    private fun nextState(state: RuaAbstractState) {
        context.stopIdlePollIfNeeded()
        setNextState(state)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        val command = deviceMessage[Parameter.Command]

        if (command != Command.BatteryInfoWithChargingStatus) {
            // Don't use normal logging callout for battery status logs due to noisiness
            deviceMessage.log(logger)
        }
        deviceMessage.throwExceptionIfError(context, this)
        when (command) {
            Command.EMVTransactionStop -> {
                // Do nothing here.
            }
            Command.BatteryInfoWithChargingStatus -> {
                // Cleared whether or not the query succeeded, so the next POLL_DEVICE can send a
                // new query.
                context.isWaitingOnBtPoll.set(false)
                if (!deviceMessage.isSuccess()) {
                    logger.e("Failed to get battery information!")
                } else {
                    context.updateBatteryInfo(deviceMessage)
                }
                // The completion event is sent even when the battery read failed, so a poll
                // request always ends once a reply arrives.
                if (isWaitingOnPollResult) {
                    setEvent(
                        RequestCompletePoiEvent(
                            RequestCompletePoiEvent.ResultType.POLL_COMPLETE,
                            "Device is available"
                        )
                    )
                    isWaitingOnPollResult = false
                }
            }
            Command.ResetDevice -> {
                deviceMessage.log(context.logger)
            }
            Command.DisplayText -> {
                // Example: init with delayInitForPrompt gives WAITING_PROMPT_END; the first
                // DisplayText reply requests the idle screen and moves to WAITING_FOR_IDLE_SCREEN;
                // the second reply calls initComplete. DisplayText replies while INACTIVE are
                // ignored.
                if (status == Status.WAITING_FOR_IDLE_SCREEN) {
                    initComplete()
                } else if (status == Status.WAITING_PROMPT_END) {
                    // If we needed to show a transaction success prompt before transitioning over
                    // to the idle screen, now would be the time to unlock the idle prompt
                    if (context.updateDisplay(DisplayControlScreens.SECURED_BY_VALREFEN)) {
                        status = Status.WAITING_FOR_IDLE_SCREEN
                    } else {
                        initComplete()
                    }
                }
            }
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }
}
