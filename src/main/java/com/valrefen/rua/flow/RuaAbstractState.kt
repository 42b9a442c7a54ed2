/*
 * Base class for the RUA device states of a state machine built on DeviceState. Subclasses
 * implement handleDeviceMessage, while this class routes POS cancel and device-removed requests
 * and turns the host authorization response stored in the shared RuaContext into an approval or
 * decline event. Every exit through handleAuthResponseStatus or getErrorState creates a new
 * RuaOnlineState and carries delayForPrompt, which records whether a result prompt was just shown
 * on the display. Cancel and removal requests are acted on only before a transaction or host
 * authorization has begun. After that point they are refused or only recorded.
 */
package com.valrefen.rua.flow

import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.CardData
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PinData
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.data.DisplayControlScreens
import java.math.BigDecimal

internal abstract class RuaAbstractState(
        val context: RuaContext
) : DeviceState<RuaMessage>() {
    abstract override fun handleDeviceMessage(deviceMessage: RuaMessage)

    /**
     * The error state is a fresh RuaOnlineState that receives whether a result prompt was
     * displayed by this state.
     */
    override fun getErrorState(): RuaAbstractState {
        return RuaOnlineState(context, delayInitForPrompt = delayForPrompt)
    }

    /**
     * Set from the return value of context.updateDisplay when an approved or declined prompt is
     * shown, and read whenever the next RuaOnlineState is built.
     */
    var delayForPrompt: Boolean = false

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        // Only CANCEL and DEVICE_REMOVED are acted on; every other POS message type is only
        // logged. The Boolean returned by handleCancelEvent is discarded here.
        when (posMessage.type) {
            PosRequestMessageType.CANCEL -> handleCancelEvent()
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            else -> handleUnknownMessageEvent(posMessage)
        }
    }

    protected fun handleUnknownMessageEvent(posMessage: PosRequestMessage) {
        logger.i("Currently unable to POS handle message: '${posMessage.type.name}' in state: '${javaClass.canonicalName}'")
    }

    /**
     * Progress messages are logged as such. Any other message is passed to throwExceptionIfError,
     * and it is logged with its command and response details only when that call returns false.
     */
    protected fun handleUnknownMessageEvent(deviceMessage: RuaMessage) {
        if (deviceMessage.poiDeviceProgressMessage != null) {
            context.logger.i("Currently unable to handle progress message in state '${javaClass.canonicalName}': PoiDeviceProgressMessage: '${deviceMessage.poiDeviceProgressMessage}.")

        } else if (!deviceMessage.throwExceptionIfError(context, this)) {
            logger.i("Currently unable to handle device message in state '${javaClass.canonicalName}': Command: '${deviceMessage.command()}', ResponseCode: '${deviceMessage.responseCode()}', ErrorCode: '${deviceMessage.errorCode()}', ResponseType: '${deviceMessage.responseType()}', ErrorDetails: '${deviceMessage.errorDetails()}', PoiDeviceProgressMessage: '${deviceMessage.poiDeviceProgressMessage}'")
        }
    }

    protected fun handleCancelEvent(): Boolean {
        // Before a transaction or host authorization starts, the device command in progress is
        // cancelled and true is returned. Once either has started, the cancel is refused with an
        // informational event and false is returned, so the flow runs to completion.
        if (!context.hasInitiatedTransaction && !context.hasInitiatedHostAuth) {
            context.transactionManager.cancelLastCommand()
            return true
        } else {
            setEvent(InformationalPoiEvent("Ignoring cancel event while a transaction has started."))
            return false
        }
    }

    protected fun handleDeviceRemovedEvent() {
        // Before a transaction starts, removal aborts with failure code 8004. During a transaction
        // the removal is only recorded in the context and logged as a warning, so the flow
        // continues.
        if (!context.hasInitiatedTransaction && !context.hasInitiatedHostAuth) {
            throw PoiLibFailureException("Device was removed!", 8004)
        } else {
            context.hasReceivedDisconnectionEvent = true
            context.logger.w("Device was removed during a transaction! Must wait until host response is received before closing lane.")
        }
    }

    /**
     * Builds the outcome from context.hostResponseData, which must already be set because the !!
     * throws otherwise. An approved status becomes a RequestCompletePoiEvent, except in two cases
     * that become a chip decline: the chip had declined and the response came from the host, or an
     * offline approval whose rule requires chip approval met a card read with entry mode "icc" or
     * "ricc". Any status that is not approved becomes a decline event.
     */
    protected fun handleAuthResponseStatus(paymentData: PaymentData?, displayPromptIfNeeded: Boolean) {
        val responseData = context.hostResponseData!!
        val responseStatus = responseData.status
        val event: PoiEvent = when {
            responseStatus.isApproved -> {
                // A missing rule is treated as NONE, so it goes straight to the approval branch
                // below.
                val offlineApprovalRule = responseData.offlineApprovalRule ?: OfflineApprovalRule.NONE
                context.logger.d("OfflineApprovalRule: $offlineApprovalRule")

                when {
                    // We received a host response after declining the chip card.
                    context.isChipDeclined && responseStatus.isFromHost -> {
                        handleAuthResponseStatus_GetChipDeclineEvent(displayPromptIfNeeded, paymentData)
                    }
                    // Example: status OFFLINE_APPROVAL, a rule requiring chip approval and
                    // entryMode "icc" give a chip decline; the same status and rule with no card
                    // data (entryMode null) give an approval.
                    responseStatus == AuthorizationStatus.OFFLINE_APPROVAL && offlineApprovalRule.requiresChipApproval() -> {
                        when {
                            paymentData?.cardData?.entryMode() == "ricc" -> {
                                handleAuthResponseStatus_GetChipDeclineEvent(displayPromptIfNeeded, paymentData)
                            }
                            paymentData?.cardData?.entryMode() == "icc" -> {
                                handleAuthResponseStatus_GetChipDeclineEvent(displayPromptIfNeeded, paymentData)
                            }
                            else -> {
                                handleAuthResponseStatus_GetApprovalEvent(displayPromptIfNeeded, paymentData, responseData)
                            }
                        }
                    }
                    else -> {
                        handleAuthResponseStatus_GetApprovalEvent(displayPromptIfNeeded, paymentData, responseData)
                    }
                }
            }
            else -> {
                handleAuthResponseStatus_GetDeclineEventg(displayPromptIfNeeded, responseData)
            }
        }
        setEvent(event)
        // delayForPrompt is read after the helpers above may have updated it, so the new state
        // learns whether this outcome's prompt was shown.
        setNextState(RuaOnlineState(context, delayInitForPrompt = delayForPrompt))
    }

    /**
     * Reports DECLINED progress, optionally shows the declined prompt, and wraps the host response
     * with the context language in the error event.
     */
    private fun handleAuthResponseStatus_GetDeclineEventg(displayPromptIfNeeded: Boolean, responseData: HostResponseData): ErrorPoiEvent {
        context.updateProgress(PoiDeviceProgressMessage.DECLINED)

        if (displayPromptIfNeeded) {
            delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
        }

        return ErrorPoiEvent(responseData, context.language)
    }

    private fun handleAuthResponseStatus_GetApprovalEvent(displayPromptIfNeeded: Boolean, paymentData: PaymentData?, responseData: HostResponseData): RequestCompletePoiEvent {
        context.updateProgress(PoiDeviceProgressMessage.APPROVED)

        if (displayPromptIfNeeded) {
            delayForPrompt = context.updateDisplay(DisplayControlScreens.APPROVED_PROMPT)
        }

        // The approval result bundles the payment data, the host response, context.interacData and
        // the context language.
        return RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, FinalPaymentResult(
                paymentData,
                responseData,
                context.interacData,
                context.language
        ))
    }

    private fun handleAuthResponseStatus_GetChipDeclineEvent(displayPromptIfNeeded: Boolean, paymentData: PaymentData?): ErrorPoiEvent {
        context.updateProgress(PoiDeviceProgressMessage.DECLINED)

        if (displayPromptIfNeeded) {
            delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
        }

        // Unlike a host decline, this event carries code 3126 and whether the context requires a
        // host reversal, because this path is reached only when the authorization status was an
        // approval.
        return ErrorPoiEvent("ChipDecline", 3126, null, context.requiresHostReversal(), paymentData, null, null)
    }

    /**
     * Provides payment data for interaction with the Pos
     */
    protected fun providePaymentData(modifiedPaymentData: ModifiedPaymentData?, ruaCardData: RuaCardData?, chipTagHolder: ChipTagHolder? = null): PaymentData {
        // The amount comes from modifiedPaymentData when it is present, otherwise from the total
        // in context.paymentOpts, which must be non-null in either case for the transaction type.
        // The second amount is always zero, and the POS tags come from chipTagHolder when one is
        // given.
        return PaymentData(
                ruaCardData as CardData?,
                chipTagHolder?.posTags,
                modifiedPaymentData?.amount ?: context.paymentOpts!!.totalAmount,
                BigDecimal.ZERO,
                context.fallbackMode,
                context.paymentOpts!!.transactionType,
                ruaCardData?.pinData as PinData?
        )
    }

    protected fun raiseDeviceRemovedEvent() {
        // Uses the same code 8004 as the failure thrown in handleDeviceRemovedEvent, but raises it
        // as an event carrying the host-reversal flag instead of throwing.
        setEvent(ErrorPoiEvent(
                "Device was removed!",
                8004,
                null,
                context.requiresHostReversal(),
                null)
        )
    }

    protected fun waitForCardRemoval() {
        // Progress is reported before the device is asked to wait, so the card-removal message
        // goes out first.
        context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED)
        context.transactionManager.waitForCardRemoval(2, context.ruaMessageResponseHandler)
    }

    protected fun sendInfoEventAndLog(msg: String) {
        setEvent(InformationalPoiEvent(msg))
        logger.i(msg)
    }

    /**
     * Runs the lambda against this state's context and returns its result unchanged.
     */
    fun <T> withRuaContext(toRun: (context: RuaContext) -> T): T {
        return toRun(context)
    }

    protected fun logStatus(status: String) {
        logger.d("${javaClass.canonicalName}: Status: $status")
    }

    /**
     * Reads the context's logger on every access rather than storing its own copy.
     */
    val logger: Logger
        get() = context.logger
}
