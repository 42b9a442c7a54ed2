/*
 * Drives a contactless EMV transaction on the reader, from the card's first data object through
 * host authorization to the reader's stop response. Device replies and POS requests both pass
 * through the Status field. A DOL reply builds the card data and then waits for the POS.
 * CONTINUE_PAYMENT hands off to a host-authorization state, and AUTHORIZATION sends the
 * complete-transaction command. The stop reply then raises a stored error, restarts the
 * transaction for contact, or hands the auth result to the base class.
 */
package com.valrefen.rua.flow

import com.valrefen.binmap.BinMap
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.CardBrand
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FormFactorHelper
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.cloneWithTagMap
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.ResponseType

/**
 * Description: This is the state when the card is scanned and data negotiation is in progress.
 * EMV is responsible for security/negotiating things such as decryption and TLV data
 * between the card and device.
 *
 * By the end, the devices should have agreed whether to authorize something or not.
 */
internal class RuaEmvClessState(context: RuaContext) : RuaAbstractState(context) {
    /**
     * Set only in startPayment; handleAuthorization dereferences it with !!, so an AUTHORIZATION
     * arriving before any DOL reply throws.
     */
    private var cardData: RuaCardData? = null
    /**
     * Records which reply the state is waiting for; handlers compare it to decide whether to act
     * or defer to the base class.
     */
    var status = Status.INACTIVE
    /**
     * Computed in handleAuthorization, before the complete command is sent, and read only when the
     * stop reply arrives, where it selects a contact restart over normal completion.
     */
    private var shouldPromptForInsert = false
    /**
     * Holds a card-read failure until the reader confirms EMVTransactionStop, so the error event
     * is raised only after the reader has stopped.
     */
    private var storedErrorEvent: ErrorPoiEvent? = null
    /**
     * Built in handleContinuePayment; startPayment clones it only through a safe call, so on the
     * first DOL it stays null and sendEmvStop treats the transaction as not a refund.
     */
    private var paymentData: PaymentData? = null

    @Throws(PoiLibFailureException::class)
    public override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            PosRequestMessageType.AUTHORIZATION -> handleAuthorization()
            else -> super.handlePosMessage(posMessage)
        }
    }

    public override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        // Messages arriving while INACTIVE are not logged, but they are still dispatched below.
        if (status != Status.INACTIVE) deviceMessage.log(logger)
        if (deviceMessage.isError()) {
            // If this returns without throwing, the one error that still gets handled here is a
            // failed reverted contactless complete, which retries the transaction over contact.
            deviceMessage.throwExceptionIfError(context, this)
            if (deviceMessage.command() == Command.EMVCompleteTransaction && deviceMessage.errorCode() == ErrorCode.RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface) {
                restartTransactionForContact()
            }
        } else {
            when (deviceMessage.responseType()) {
                // The online DOL carries the card data that starts the payment.
                ResponseType.CONTACTLESS_ONLINE_DOL -> startPayment(deviceMessage)
                ResponseType.CONTACTLESS_RESPONSE_DOL -> handleResponseDOL(deviceMessage)
                else -> when {
                    deviceMessage.command() == Command.EMVTransactionStop -> handleTransactionStop()
                    deviceMessage.isDeviceRemovedResponse -> handleDeviceRemoved()
                    else -> handleUnknownMessageEvent(deviceMessage)
                }
            }
        }
        logStatus(status.name)
    }

    @Throws(PoiLibFailureException::class)
    private fun handleContinuePayment(posMessage: PosRequestMessage) {
        // A CONTINUE_PAYMENT arriving in any other status goes to the base class handling.
        if (status == Status.WAITING_FOR_POS_CONTINUATION) {
            val modifiedPaymentData = posMessage.data as ModifiedPaymentData?

            if (modifiedPaymentData?.deviceBehavior === DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                // FORCE_POS_TO_CONTINUE leaves the state waiting, so a later CONTINUE_PAYMENT can
                // still move it on.
                status = Status.WAITING_FOR_POS_CONTINUATION
            } else {
                // Merges the POS changes with the card data and chip tags, forwards the result to
                // RuaHostAuthState, which gets this state as its second argument, and marks this
                // state AUTHORIZING.
                paymentData =
                    providePaymentData(modifiedPaymentData, cardData, context.chipTags)
                passPosRequestMessageToNextState(
                    PosRequestMessage(
                        PosRequestMessageType.CONTINUE_PAYMENT,
                        paymentData
                    )
                )
                setNextState(RuaHostAuthState(context, this))
                status = Status.AUTHORIZING
            }
        } else {
            super.handlePosMessage(posMessage)
        }
    }

    private fun handleAuthorization() {
        // Both the host response and the payment options must already be set on the context, or
        // the !! throws.
        val hostResponseData = context.hostResponseData!!
        val paymentOpts = context.paymentOpts!!
        shouldPromptForInsert = shouldPromptForInsert(
            hostResponseData,
            paymentOpts.binMap,
            cardData!!,
            context.chipTags,
            context.logger
        )
        val params =
            RuaParameterHelper.createCompleteTransactionInputMap(context.hostResponseData!!)
        context.transactionManager.sendCommand(params, context.ruaMessageResponseHandler)
        status = Status.WAITING_FOR_EMV_COMPLETE
    }

    /**
     * Returns true only when the host status is ONLINE_DECLINE_TRY_CONTACT and the card's form
     * factor supports insert. For example, a decline-try-contact on a form factor without insert
     * logs that the transaction ends and returns false.
     */
    private fun shouldPromptForInsert(
        hostResponseData: HostResponseData, binMap: BinMap,
        cardData: RuaCardData, tagHolder: ChipTagHolder, logger: Logger
    ) : Boolean {
        var result = false
        if (hostResponseData.status === AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT) {
            val cardBrand = CardHelper.getCardBrand(binMap, cardData.bin())
            val formFactorCapabilities =
                FormFactorHelper.getFormFactorCapabilities(
                    tagHolder,
                    cardBrand,
                    cardBrand == CardBrand.DISCOVER
                )

            if (formFactorCapabilities.supportsInsert) {
                logger.i("This transaction requires inserting the card. Restarting transaction.")
                result = true
            } else {
                logger.i("${formFactorCapabilities.formFactor.name} does not support insert. Ending transaction.")
            }
        }
        return result
    }

    private fun sendEmvStop() {
        // Only refunds get the localized processing prompt; every other type passes null to the
        // stop command.
        val processingPrompt =
            if (paymentData?.paymentTransactionType === PaymentTransactionType.REFUND) {
                context.displayControlScreensText
                    .getLocalizedText(DisplayControlScreens.PROCESSING_PROMPT)
            } else {
                null
            }
        val params = RuaParameterHelper.createTransactionStopInputMap(processingPrompt)
        context.transactionManager.sendCommand(params, context.ruaMessageResponseHandler)
        status = Status.WAITING_FOR_EMV_STOP
    }

    private fun startPayment(deviceMessage: RuaMessage) {
        try {
            // Any exception while parsing the card or cloning payment data stores error 3127, with
            // the context's reversal flag, and stops the reader instead of starting the payment.
            this.cardData = RuaCardData(context, deviceMessage)
            paymentData = paymentData?.cloneWithTagMap(context.chipTags.posTags, cardData!!, cardData!!.pinData)
        } catch (e: Exception) {
            logger.e(e.message, e)
            storedErrorEvent = ErrorPoiEvent(
                "Error reading CLESS card data!",
                3127, e, context.requiresHostReversal(), paymentData, null, null
            )
            sendEmvStop()
            return
        }
        // TLV data is deserialized and logged only after a successful parse.
        context.deserializeTagLengthValueAndLog(deviceMessage)
        event = PaymentStartedEvent(cardData)
        status = Status.WAITING_FOR_POS_CONTINUATION
    }

    private fun handleResponseDOL(deviceMessage: RuaMessage) {
        // A response DOL before any host response is treated as the start of payment. After a host
        // response, its TLV is only logged and the transaction is stopped.
        if (context.hostResponseData == null) {
            startPayment(deviceMessage)
        } else {
            context.deserializeTagLengthValueAndLog(deviceMessage)
            sendEmvStop()
        }
    }

    private fun handleTransactionStop() {
        status = Status.INACTIVE
        // Order matters: a stored error wins over the insert prompt, which wins over normal auth
        // handling. The last branch requires paymentData to have been built by CONTINUE_PAYMENT.
        if (storedErrorEvent != null) {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            // The delay returned by the display update is passed on so RuaOnlineState waits before
            // its own initialization.
            delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
            event = storedErrorEvent
            setNextState(RuaOnlineState(context, delayInitForPrompt = delayForPrompt))
        } else if (shouldPromptForInsert) {
            restartTransactionForContact()
        } else {
            handleAuthResponseStatus(paymentData!!,paymentData!!.paymentTransactionType === PaymentTransactionType.REFUND)
        }
    }

    private fun restartTransactionForContact() {
        // Clearing hostResponseData means a later response DOL starts payment again instead of
        // stopping. The original payment options are resent to a fresh card-read state with
        // contact forced.
        context.hostResponseData = null
        context.hasInitiatedTransaction = false
        context.forceContact = true
        passPosRequestMessageToNextState(PosRequestMessage(PosRequestMessageType.PAYMENT,context.paymentOpts))
        setNextState(RuaCardReadState(context))
        status = Status.INACTIVE
    }

    private fun handleDeviceRemoved() {
        // Only while waiting for the EMV complete reply does this state raise its own
        // device-removed event; otherwise the base class handles it.
        if (status == Status.WAITING_FOR_EMV_COMPLETE) {
            raiseDeviceRemovedEvent()
        } else {
            super.handleDeviceRemovedEvent()
        }
    }

    fun getEventForTesting() = event

    enum class Status {
        INACTIVE,
        WAITING_FOR_POS_CONTINUATION,
        AUTHORIZING,
        WAITING_FOR_EMV_COMPLETE,
        WAITING_FOR_EMV_STOP
    }
}
