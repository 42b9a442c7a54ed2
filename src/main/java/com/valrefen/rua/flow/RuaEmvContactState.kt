/*
 * Runs one contact EMV card transaction as a state machine over Status, driven by two inputs: POS
 * request messages (continue payment, authorization) and reader device messages. The usual path
 * goes as follows. An amount DOL raises a payment-started event, and a POS continuation submits
 * EMV data. An online DOL then hands off to RuaHostAuthState. The host authorization sends a
 * complete-transaction command, and the response DOL that follows triggers an EMV stop. Card
 * removal ends the transaction. Errors, chip declines and early response DOLs are kept in fields
 * and only turned into results after the stop or card removal, so the order of reader replies
 * decides what is reported. Each handler checks the current status and passes mismatched messages
 * to the unknown-message or base-class handling.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.cloneWithTagMap
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ResponseType
import com.roam.roamreaderunifiedapi.utils.EMVTagHelper

/**
 * Keeps card and payment data across calls; results leave through the inherited event and
 * nextState, and the successor states it creates share the same context.
 */
internal class RuaEmvContactState(context: RuaContext) : RuaAbstractState(context) {
    private var cardData: RuaCardData? = null
    private var paymentData: PaymentData? = null
    /**
     * Set only together with storedMessage; it makes the stop response wait for card removal, and
     * card removal then builds an error from storedMessage.
     */
    private var gotPrematureContactResponseDol = false
    /**
     * Set when a refund took its response DOL as the online-stage data; the later authorization
     * then sends a stop instead of a complete-transaction command.
     */
    private var processedPrematureContactResponseDOL = false
    /**
     * Holds either a reader error seen while the card was inserted (checked with
     * throwExceptionIfError after removal) or a premature response DOL (parsed after removal).
     */
    private var storedMessage: RuaMessage? = null
    /**
     * When set, the next transaction stop reports this error and moves to RuaOnlineState instead
     * of showing the host result.
     */
    private var storedErrorEvent: ErrorPoiEvent? = null
    /**
     * Current step; each handler acts only when this matches its expected value.
     */
    var status = Status.INACTIVE

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            PosRequestMessageType.AUTHORIZATION -> handleAuthorization(posMessage)
            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        // Card-removal prompts only update progress, whatever the status, and return before
        // logging and logStatus.
        if (deviceMessage.poiDeviceProgressMessage == PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED) {
            context.updateProgress(deviceMessage.poiDeviceProgressMessage)
            return
        }
        // Messages arriving while INACTIVE are not logged.
        if (status != Status.INACTIVE) {
            deviceMessage.log(logger)
        }
        if (deviceMessage.isError()) {
            handleErrorMessage(deviceMessage)
        } else {
            // The response type selects the DOL stage; other messages are dispatched by command,
            // and an unrecognized command goes to error handling.
            when (deviceMessage.responseType()) {
                ResponseType.CONTACT_AMOUNT_DOL -> startingPayment(deviceMessage)
                ResponseType.CONTACT_RESPONSE_DOL -> handleContactResponseDOL(deviceMessage)
                ResponseType.CONTACT_ONLINE_DOL -> continuingPayment(deviceMessage)
                else -> {
                    when (deviceMessage.command()) {
                        Command.EMVTransactionStop -> handleTransactionStop(deviceMessage)
                        Command.WaitForCardRemoval -> handleCardRemoval()
                        // Any DisplayText response, whatever the status, adds a delay of 250 and
                        // then starts waiting for card removal.
                        Command.DisplayText -> {
                            context.addDelay(250)
                            waitForCardRemoval()
                            status = Status.REMOVING_CARD
                        }
                        else -> handleErrorMessage(deviceMessage)
                    }
                }
            }
        }
        logStatus(status.name)
    }

    /**
     * A refund that has already submitted EMV data may take a response DOL in place of the online
     * DOL.
     */
    private fun shouldContinuePaymentWithResponseDol(): Boolean =
        (status == Status.CONTINUING_PAYMENT
                && paymentData?.paymentTransactionType == PaymentTransactionType.REFUND)

    /**
     * Checks run in a fixed order: device removal, card removal, timeout, then any other error
     * while a card is inserted, and anything left is unknown.
     */
    private fun handleErrorMessage(deviceMessage: RuaMessage) {
        if (deviceMessage.isDeviceRemovedResponse) {
            if (status == Status.WAITING_FOR_EMV_COMPLETE) {
                // Device removal during WAITING_FOR_EMV_COMPLETE raises its own event instead of
                // the base-class handling.
                raiseDeviceRemovedEvent()
            } else {
                super.handleDeviceRemovedEvent()
            }
        } else if (deviceMessage.isCardRemovedResponse) {
            // The error is reported when the stop response arrives and carries whether the context
            // needs a host reversal.
            storedErrorEvent = ErrorPoiEvent(
                "Card Removed Prematurely",
                3134,
                null,
                context.requiresHostReversal(),
                paymentData,
                null,
                null
            )
            sendEmvStop()
        } else if (deviceMessage.isTimeoutExpired) {
            // A timeout only starts the removal wait; status is left unchanged.
            waitForCardRemoval()
        } else if (context.isCardInserted && !deviceMessage.isDeviceRemovedResponse) {
            // A busy reader adds a delay of 250 before the removal wait; the error itself is kept
            // for handleCardRemoval.
            if (deviceMessage.errorCode() == ErrorCode.CardReaderBusy) {
                context.addDelay(250)
            }
            storedMessage = deviceMessage
            waitForCardRemoval()
            status = Status.REMOVING_CARD
        } else {
            // Reached for errors that arrive when no card is inserted.
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    private fun handleTransactionStop(deviceMessage: RuaMessage) {
        // A stored error event takes priority over the host result, and a premature response DOL
        // waits for card removal. Otherwise context.hostResponseData must be set, or !! throws.
        if (status == Status.WAITING_FOR_EMV_STOP) {
            // The local copy serves the null check; event is then set from the field, which holds
            // the same value.
            val errorEvent = storedErrorEvent
            if (errorEvent != null) {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                event = storedErrorEvent
                nextState = RuaOnlineState(context, delayInitForPrompt = delayForPrompt)
            } else if (gotPrematureContactResponseDol) {
                waitForCardRemoval()
                this.status = Status.REMOVING_CARD
            } else {
                val screen: DisplayControlScreens
                // The chip transaction is marked as no longer initiated before the result screen
                // is chosen.
                context.hasInitiatedTransaction = false
                val hostResponseData = context.hostResponseData!!
                // This local status shadows the state-machine field, so the assignments below use
                // this.status.
                val status: AuthorizationStatus = hostResponseData.status
                if (status.isApproved()) {
                    val hostResponseData = context.hostResponseData!!
                    val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE
                    context.logger.d("OfflineApprovalRule: $offlineApprovalRule")
                    screen =
                        if (status == AuthorizationStatus.OFFLINE_APPROVAL && offlineApprovalRule.requiresChipApproval()) {
                            DisplayControlScreens.DECLINED_REMOVE_CARD_PROMPT
                        } else {
                            DisplayControlScreens.APPROVED_REMOVE_CARD_PROMPT
                        }
                } else {
                    screen = DisplayControlScreens.DECLINED_REMOVE_CARD_PROMPT
                }
                // The result screen is requested only for refunds, and only if updateDisplay
                // returns true; otherwise the flow goes straight to waiting for card removal.
                if (paymentData?.paymentTransactionType == PaymentTransactionType.REFUND && context.updateDisplay(screen)) {
                    this.status = Status.UPDATING_APPROVE_DECLINE_SCREEN
                } else {
                    waitForCardRemoval()
                    this.status = Status.REMOVING_CARD
                }
            }
        } else {
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * The online DOL gives the final chip tags: paymentData is rebuilt from POS tags, card data
     * and PIN data, then forwarded as CONTINUE_PAYMENT to RuaHostAuthState, which is given this
     * instance.
     */
    private fun continuingPayment(deviceMessage: RuaMessage) {
        if (status == Status.CONTINUING_PAYMENT) {
            cardData = RuaCardData(context, deviceMessage)
            context.deserializeTagLengthValueAndLog(deviceMessage)
            // If paymentData is null, the clone is skipped and null is forwarded.
            paymentData = paymentData?.cloneWithTagMap(
                context.chipTags.posTags,
                cardData!!,
                cardData!!.pinData
            )
            passPosRequestMessageToNextState(PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, paymentData))
            nextState = RuaHostAuthState(context, this)
            status = Status.AUTHORIZING
        } else {
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * The amount DOL opens the transaction; afterwards the POS must send CONTINUE_PAYMENT to go
     * on.
     */
    private fun startingPayment(deviceMessage: RuaMessage) {
        if (status == Status.INACTIVE) {
            cardData = RuaCardData(context, deviceMessage)
            context.deserializeTagLengthValueAndLog(deviceMessage)
            // May throw PoiLibFailureException for unexpected decision or cryptogram values.
            if (isChipDecline(deviceMessage)) {
                storedErrorEvent = ErrorPoiEvent(
                    "Transaction was declined by the chip!",
                    3126,
                    null,
                    context.requiresHostReversal(),
                    paymentData,
                    null,
                    null
                )
                sendEmvStop()
            } else {
                event = PaymentStartedEvent(cardData)
                status = Status.WAITING_FOR_POS_CONTINUATION
            }
        } else {
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * There are three outcomes. An expected response after completion updates paymentData, records
     * the chip decline and sends a stop. A refund still in CONTINUING_PAYMENT is handled as the
     * online DOL and returns without a stop. Any other status stores the message as premature and
     * sends a stop.
     */
    private fun handleContactResponseDOL(deviceMessage: RuaMessage) {
        if (status == Status.WAITING_FOR_EMV_COMPLETE) {
            context.deserializeTagLengthValueAndLog(deviceMessage)
            paymentData = paymentData?.cloneWithTagMap(
                context.chipTags.posTags,
                cardData!!,
                cardData!!.pinData
            )
            context.isChipDeclined = isChipDecline(deviceMessage)
        } else if (shouldContinuePaymentWithResponseDol()) {
                continuingPayment(deviceMessage)
                processedPrematureContactResponseDOL = true
                return
        } else {
            storedMessage = deviceMessage
            gotPrematureContactResponseDol = true
        }
        sendEmvStop()
    }

    /**
     * A stored message goes through throwExceptionIfError before the authorization result is
     * handled and status returns to INACTIVE.
     */
    private fun handleCardRemoval() {
        if (gotPrematureContactResponseDol) {
            handleBadCardAfterCardRemoval()
        } else {
            if (storedMessage != null) {
                storedMessage!!.throwExceptionIfError(context, this)
            }
            handleAuthResponseStatus(paymentData, true)
            status = Status.INACTIVE
        }
    }

    /**
     * storedMessage is non-null here because the flag is only set alongside it. The new error wins
     * at the next stop response, since storedErrorEvent is checked before the flag.
     */
    private fun handleBadCardAfterCardRemoval() {
        val message = storedMessage!!
        context.deserializeTagLengthValueAndLog(message)
        storedErrorEvent = (if (isChipDecline(message)) {
            ErrorPoiEvent(
                "Card was declined by chip",
                3126,
                null,
                context.requiresHostReversal(),
                paymentData,
                null,
                null
            )
        } else {
            ErrorPoiEvent(
                "Unable to process EMV card",
                3127,
                null,
                context.requiresHostReversal(),
                paymentData,
                null,
                null
            )
        })
        sendEmvStop()
    }

    /**
     * Every stop passes through here, so its response is matched against WAITING_FOR_EMV_STOP.
     */
    private fun sendEmvStop() {
        val input = RuaParameterHelper.createTransactionStopInputMap()
        context.transactionManager.sendCommand(input, context.ruaMessageResponseHandler)
        status = Status.WAITING_FOR_EMV_STOP
    }

    @Throws(PoiLibFailureException::class)
    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        if (status == Status.WAITING_FOR_POS_CONTINUATION) {
            // A null payload passes the nullable cast; any other non-ModifiedPaymentData type
            // throws ClassCastException.
            val modifiedPaymentData = posMessage.data as ModifiedPaymentData?
            if (modifiedPaymentData?.deviceBehavior == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                // FORCE_POS_TO_CONTINUE sends nothing to the reader and keeps waiting for another
                // CONTINUE_PAYMENT.
                status = Status.WAITING_FOR_POS_CONTINUATION
            } else {
                paymentData = providePaymentData(modifiedPaymentData, cardData)
                val parameters = RuaParameterHelper.createSubmitEmvTransactionDataInputMap(
                    context,
                    cardData!!
                )
                context.transactionManager.sendCommand(
                    parameters,
                    context.ruaMessageResponseHandler
                )
                status = Status.CONTINUING_PAYMENT
            }
        } else {
            super.handlePosMessage(posMessage)
        }
    }

    @Throws(PoiLibFailureException::class)
    private fun handleAuthorization(posMessage: PosRequestMessage) {
        if (status == Status.AUTHORIZING) {
            // The response DOL was already used as online data, so the transaction is stopped
            // instead of completed.
            if (processedPrematureContactResponseDOL) {
                sendEmvStop()
            } else {
                // A null or differently typed payload throws on this cast.
                val hostResponseData = posMessage.data as HostResponseData
                val input = RuaParameterHelper.createCompleteTransactionInputMap(hostResponseData)
                context.transactionManager.sendCommand(input, context.ruaMessageResponseHandler)
                status = Status.WAITING_FOR_EMV_COMPLETE
            }
        } else {
            super.handlePosMessage(posMessage)
        }
    }

    /**
     * Exposes the inherited event for reading.
     */
    val eventForTesting: PoiEvent?
        get() = event

    // True when the terminal decision ("00") or the cryptogram type (AAC) reports a decline by the chip.
    private fun isChipDecline(ruaMessage: RuaMessage): Boolean {
        // The terminal decision is checked first and overrides the cryptogram; any value other
        // than the two listed throws with code 3121.
        val decision = ruaMessage.data[Parameter.TerminalDecisionafterGenerateAC]
        if (decision != null) {
            return when (decision) {
                "00" -> true
                "01" -> false
                else -> throw PoiLibFailureException(
                    "Unexpected TerminalDecisionafterGenerateAC '${decision}'",
                    3121
                )
            }
        }

        val inputStringCryptogram = ruaMessage.data[Parameter.CryptogramInformationData]
        if (inputStringCryptogram != null) {
            // Any cryptogram type other than AAC or TC throws with code 3121, including a null
            // enum result, which cid?.name allows.
            return when (val cid = EMVTagHelper.getCryptogramInformationDataEnum(inputStringCryptogram as String)) {
                EMVTagHelper.CryptogramInformationData.AAC -> true
                EMVTagHelper.CryptogramInformationData.TC -> false
                else -> throw PoiLibFailureException(
                    "Unexpected CryptogramInformationData '${cid?.name}'",
                    3121
                )
            }
        }

        // When neither parameter is present, no chip decline is reported.
        return false
    }

    /**
     * The steps of the contact flow; INACTIVE is both the start and the state after card removal
     * completes.
     */
    enum class Status {
        INACTIVE, WAITING_FOR_POS_CONTINUATION, CONTINUING_PAYMENT,
        AUTHORIZING, WAITING_FOR_EMV_COMPLETE, WAITING_FOR_EMV_STOP,
        REMOVING_CARD, UPDATING_APPROVE_DECLINE_SCREEN
    }
}
