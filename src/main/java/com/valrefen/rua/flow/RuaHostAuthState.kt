package com.valrefen.rua.flow

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.constants.Command

/**
 * Expects CONTINUE_PAYMENT, then AUTHORIZATION. With a postAuthState, the host response is
 * forwarded there. Without one, this state handles the response itself once the AUTHORIZING prompt
 * has been shown.
 */
internal class RuaHostAuthState(context: RuaContext, private val postAuthState: RuaAbstractState?): RuaAbstractState(context) {

    private lateinit var paymentData: PaymentData
    private var storedErrorMessage: RuaMessage? = null
    private var status = Status.INACTIVE
    private var waitingForAuthPromptResponse = false
    private var handledAuthStatus = false

    // This state expects to receive a CONTINUE_PAYMENT when started.
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.getType()) {
            PosRequestMessageType.CONTINUE_PAYMENT -> {
                // A second CONTINUE_PAYMENT while authorizing is treated as unknown rather than
                // restarting the auth.
                if (status != Status.INACTIVE) {
                    handleUnknownMessageEvent(posMessage)
                } else {
                    // Kept for handleAuthResponseStatus in goToNextState. That lateinit read fails
                    // unless this line has run.
                    paymentData = posMessage.data as PaymentData

                    setEvent(AuthRequestEvent(paymentData))
                    context.hasInitiatedHostAuth = true
                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED)

                    // If we don't have a post-auth state to move to, then we will stay on this same
                    // state. When this happens, we want to wait for the host transaction to complete
                    // AND wait for the AUTHORIZING prompt to be displayed before firing the AuthResponseEvent.
                    // If the call to update the display fails, we should just not wait for a response.
                    if (postAuthState == null && context.updateDisplay(DisplayControlScreens.AUTHORIZING_PROMPT)) {
                        waitingForAuthPromptResponse = true
                    }

                    status = Status.AUTHORIZING
                }
            }
            PosRequestMessageType.AUTHORIZATION -> {
                // A host response is accepted only after CONTINUE_PAYMENT has started an auth.
                if (status != Status.AUTHORIZING) {
                    handleUnknownMessageEvent(posMessage)
                } else {
                    context.hostResponseData = posMessage.data as HostResponseData
                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
                    goToNextState(context.hostResponseData!!)
                    status = Status.INACTIVE
                }
            }
            else -> super.handlePosMessage(posMessage)
        }

        logStatus(status.name)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)

        // Only the latest device error is kept. A later error overwrites an earlier one.
        if (!deviceMessage.isSuccess()) {
            // Wait to handle the error until we hear back from the host to report that too.
            logger.w("Got RUA device error during payment flow! Waiting until we get response back before handling.")
            storedErrorMessage = deviceMessage
            if (deviceMessage.command() == Command.DisplayText) {
                waitingForAuthPromptResponse = false
                context.hostResponseData?.let(::goToNextState)
            }
        } else if (deviceMessage.command() == Command.DisplayText) {
            // We're good to go as long as we finally got our auth past the host and the prompt before firing response
            waitingForAuthPromptResponse = false
            // If the prompt ack arrives before the host response, nothing is stored yet. The
            // AUTHORIZATION branch then finishes the flow instead.
            context.hostResponseData?.let(::goToNextState)
        } else {
            handleUnknownMessageEvent(deviceMessage)
        }
    }

    private fun goToNextState(responseData: HostResponseData) {
        // A stored device error is checked before the host response is forwarded or handled.
        storedErrorMessage?.let { it.throwExceptionIfError(context, this) }

        if (postAuthState != null) {
            passPosRequestMessageToNextState(
                PosRequestMessage(
                    PosRequestMessageType.AUTHORIZATION,
                    responseData
                )
            )
            setNextState(postAuthState)
        } else if (!waitingForAuthPromptResponse && !handledAuthStatus) {
            handleAuthResponseStatus(paymentData, true)
            handledAuthStatus = true
        }

        status = Status.INACTIVE
    }

    enum class Status {
        INACTIVE, AUTHORIZING
    }

}
