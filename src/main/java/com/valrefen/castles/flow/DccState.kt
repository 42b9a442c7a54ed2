/*
 * Drives the dynamic currency choice step of a payment. A rates request from the POS is stored and
 * reported as the event. A prompt request then either returns at once to returnState with
 * NOT_ELIGIBLE, or shows a selection dialog on the main dispatcher while the orientation is
 * locked. The consumer's choice comes back as a DccSelection device message and goes to
 * returnState with the saved rates, while cancels and device errors release the dialog, job and
 * orientation lock before leaving.
 */
package com.valrefen.castles.flow

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.castles.ui.DccFragment
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.flow.DccRatesLookupEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.util.StringUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The primary constructor takes every collaborator explicitly; the secondary constructor fills
 * them from the context's channel and the shared dispatchers.
 */
class DccState(
    context: CastlesContext,
    private val returnState: AbstractCastlesState,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val fragmentFactory: CastlesFragmentFactory,
    private val orientationManager: OrientationManager,
    private val getActivity: () -> FragmentActivity?
) : AbstractCastlesState(context) {

    companion object {
        // Defaults used when the prompt data has no local currency.
        private const val DEFAULT_LOCAL_CURRENCY_ALPHA = "USD"
        /**
         * Put after an "f" prefix to name the local flag when the prompt data has no numeric local
         * code.
         */
        private const val DEFAULT_LOCAL_CURRENCY_CODE = "840"
    }

    private var attemptingFlagPrompt = false
    /**
     * Kept so cleanup can cancel the coroutine that shows the dialog.
     */
    private var dccJob: Job? = null
    private var dccDialog: DccFragment? = null
    /**
     * Saved by the prompt step so goToReturnState can pass the rates back with the selection
     * status.
     */
    private var ratesData: DccRatesData? = null
    /**
     * Read when the dialog text is built, for the local amount.
     */
    private var ratesLookupEvent: DccRatesLookupEvent? = null

    constructor(context: CastlesContext, returnState: AbstractCastlesState) : this(
        context,
        returnState,
        CastlesCoroutineDispatchers,
        context.channel.fragmentFactory,
        context.channel.orientationManager,
        context.channel::activity
    )

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.DCC_RATES_REQUEST -> {
                // A nullable cast, so a null payload stores null and also sets a null event.
                val lookupEvent = posMessage.data as DccRatesLookupEvent?
                ratesLookupEvent = lookupEvent
                event = lookupEvent
            }
            PosRequestMessageType.PROMPT_DCC -> {
                val ratesData = posMessage.data as DccRatesData?
                if (ratesData == null || !ratesData.isSupported) {
                    // DCC is not available for this card. Finish the payment.
                    logger.i("Unable to run DCC for this card. Returning to normal payment flow.")
                    // Returns before any dialog or orientation lock exists, so no cleanup is
                    // needed here.
                    goToReturnState(DccSelectionStatus.NOT_ELIGIBLE)
                    return
                }

                // With no attached activity, the failure goes out through the device message
                // listener instead of being thrown.
                val activity = getActivity()
                val fragManager = activity?.supportFragmentManager
                if (fragManager != null) {
                    startDccFormPrompting(ratesData, fragManager)
                } else {
                    deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
                }
            }
            PosRequestMessageType.CANCEL -> {
                // Runs before either throw, so the dialog, job and orientation lock are released
                // on both abort paths; context.userCancel only chooses which code is thrown.
                cleanup()
                if (context.userCancel) {
                    throw PoiLibFailureException(
                        "UserCancel",
                        3133
                    )
                }

                throw PoiLibFailureException(
                    "POS Abort",
                    3137
                )
            }
            else -> {
                // Ignore other messages.
                event = InformationalPoiEvent("Message not supported at this time: ${posMessage.type}")
            }
        }
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage?) {
        logDeviceMessage(deviceMessage)

        // A DccSelection ends the step through finish, while a CastlesError records an
        // ErrorPoiEvent, tears down the UI and moves to OnlineState.
        when (deviceMessage) {
            is CastlesMessage.DccSelection -> finish(deviceMessage.status)
            is CastlesMessage.CastlesError -> {
                event = ErrorPoiEvent(deviceMessage.message, deviceMessage.errorCode)
                cleanup()

                // Fall back to the online state on a device error.
                nextState = OnlineState(context)
            }
            else -> logger.w("Ignoring unexpected device message: $deviceMessage : ")
        }
    }

    private fun finish(status: DccSelectionStatus) = goToReturnState(status)

    private fun goToReturnState(status: DccSelectionStatus) {
        // Uses the field, not the prompt's payload, so on the NOT_ELIGIBLE path it holds null
        // unless an earlier prompt saved rates.
        val selectionData = DccSelectionData(status, ratesData)

        // Hand the result back to the return state.
        nextState = returnState
        // The response message is passed on only after nextState has been pointed at returnState.
        passPosRequestMessageToNextState(
            PosRequestMessage(
                PosRequestMessageType.DCC_RATES_RESPONSE,
                selectionData
            )
        )
    }

    @Throws(PoiLibFailureException::class)
    private fun startDccFormPrompting(ratesData: DccRatesData, fragmentManager: FragmentManager) {
        logger.i("Prompting DCC for the consumer.")
        attemptingFlagPrompt = true
        // Kept locked while the dialog is up; cleanup unlocks it.
        orientationManager.lock()

        promptDccFormWithFlags(ratesData, fragmentManager)
    }

    @Throws(PoiLibFailureException::class)
    private fun promptDccFormWithFlags(ratesData: DccRatesData, fragmentManager: FragmentManager) {
        // Save rates for later.
        this.ratesData = ratesData
        val ratesPromptData = ratesData.promptData

        // See if we have the local currency flags and amount to display.
        val localCurrencyAlphaCode =
            if (!StringUtil.isNullOrEmpty(ratesPromptData.merchantLocalCurrencyAlpha)) {
                ratesPromptData.merchantLocalCurrencyAlpha
            } else {
                DEFAULT_LOCAL_CURRENCY_ALPHA
            }

        val localCurrencyNumericCode =
            if (!StringUtil.isNullOrEmpty(ratesPromptData.merchantLocalCurrencyCode)) {
                ratesPromptData.merchantLocalCurrencyCode
            } else {
                DEFAULT_LOCAL_CURRENCY_CODE
            }

        // A missing paragraph becomes empty, so the joined text "$message1 $message2" can start or
        // end with a space.
        val message1 = ratesPromptData.paragraph1 ?: ""
        val message2 = ratesPromptData.paragraph2 ?: ""
        val localCurrencySelectButtonMessage = String.format("Pay in $localCurrencyAlphaCode")
        // For example, a local code of "555" gives the flag code "f555"; with no local code the
        // default gives "f840".
        val localCurrencySelectButtonFlagCode = String.format("f%s", localCurrencyNumericCode)
        val localAmountWithAlphaCode =
            String.format("%s %s", ratesLookupEvent!!.amount.toString(), localCurrencyAlphaCode)
        val foreignCurrencySelectButtonMessage =
            String.format("Pay in ${ratesData.foreignCurrencyAlpha}")
        val foreignCurrencySelectButtonFlagCode =
            String.format("f%s", ratesData.foreignCurrency)
        val amountWithAlphaCode = String.format(
            "%s %s",
            ratesData.foreignAmount,
            ratesData.foreignCurrencyAlpha
        )
        // With local "USD", rate "0.9" and foreign alpha "ABC", this reads "1 USD = 0.9 ABC".
        val exchangeRateForeignPerLocal = String.format(
            "1 %s = %s %s",
            localCurrencyAlphaCode,
            ratesData.rate,
            ratesData.foreignCurrencyAlpha
        )
        // For example, a margin of 3 gives "Int'l Margin 3%".
        val internationalMargin = "Int'l Margin ${ratesData.margin}%"
        val displayData = DccFragment.DccDisplayData(
            "$message1 $message2", localCurrencySelectButtonMessage,
            localCurrencySelectButtonFlagCode, localAmountWithAlphaCode,
            foreignCurrencySelectButtonMessage, foreignCurrencySelectButtonFlagCode,
            amountWithAlphaCode, exchangeRateForeignPerLocal, internationalMargin
        )
        val dcc =
            fragmentFactory.getDccFragment(displayData) { status -> this.onEntry(status) }
        // Showing is launched on the main dispatcher in a fresh scope, and the job is stored for
        // cleanup to cancel.
        dccJob = CoroutineScope(coroutineDispatchers.main).launch {
            dcc.show(fragmentManager, "DccSelection")
        }
        dccDialog = dcc
    }

    /**
     * Posts the choice as a DccSelection, the message type that handleDeviceMessage turns into the
     * return to returnState, then releases the UI.
     */
    internal fun onEntry(status: DccSelectionStatus) {
        deviceMsgListener.messageReceived(CastlesMessage.DccSelection(status))

        // Reset all state since we're done with this op.
        cleanup()
    }

    /**
     * The dialog and job calls are null-guarded, so a cancel before any prompt only unlocks the
     * orientation.
     */
    private fun cleanup() {
        // Stop the UI.
        dccDialog?.dismissView()

        // Stop the coroutines.
        dccJob?.cancel()

        dccJob = null
        orientationManager.unlock()
    }
}
