/*
 * Runs the cashback prompt. A PAYMENT request opens a cashback-options dialog on the main
 * dispatcher, which may open a custom numeric entry dialog. The amount picked in either dialog is
 * checked against the maximum and either sent to the device message listener or answered with an
 * error dialog. Each dialog and the job that shows it are kept in fields, so cleanup can dismiss
 * and cancel them all and unlock orientation. A CANCEL request or any device message runs cleanup,
 * hands control to returnState and forwards the message there.
 */
package com.valrefen.castles.flow

import androidx.fragment.app.FragmentActivity

import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.castles.ui.CashbackErrorDialog
import com.valrefen.castles.ui.CashbackFragment
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.castles.ui.CastlesNumericalEntryFragment
import com.valrefen.poi.ui.sdk.NumericalEntryFragment
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * returnState is the state resumed when the prompt ends by cancel or device message; getActivity
 * is a function, so the activity is looked up when each message arrives and may then be null.
 */
class CashbackPromptState(
    context: CastlesContext,
    private val returnState: AbstractCastlesState,
    private val fragmentFactory: CastlesFragmentFactory,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val orientationManager: OrientationManager,
    private val getActivity: () -> FragmentActivity?,
) : AbstractCastlesState(context) {

    /**
     * Takes the fragment factory, orientation manager and activity lookup from context.channel and
     * uses CastlesCoroutineDispatchers, so callers need only supply context and returnState.
     */
    constructor(context: CastlesContext, returnState: AbstractCastlesState) : this(
        context = context,
        returnState = returnState,
        fragmentFactory = context.channel.fragmentFactory,
        coroutineDispatchers = CastlesCoroutineDispatchers,
        orientationManager = context.channel.orientationManager,
        getActivity = context.channel::activity,
    )

    /**
     * Jobs that show each dialog on the main dispatcher, kept so cleanup can cancel a show that
     * has not run yet.
     */
    private var cashbackJob: Job? = null
    private var customJob: Job? = null
    private var cashbackErrorJob: Job? = null

    /**
     * Kept so cleanup can dismiss whichever dialogs were created; customEntryDialog also has its
     * entry reset when the error dialog closes.
     */
    private var cashbackEntryDialog: CashbackFragment? = null
    private var customEntryDialog: CastlesNumericalEntryFragment? = null
    private var cashbackErrorDialog: CashbackErrorDialog? = null

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.PAYMENT -> {
                // With no activity no dialog can be shown, so NoActivityHandle is reported
                // instead; the data is cast to PaymentOptions and a PAYMENT message carrying
                // anything else throws ClassCastException.
                getActivity()?.let { activity ->
                    launchCashbackOptions(posMessage.data as PaymentOptions, activity)
                } ?: deviceMsgListener.messageReceived(
                    CastlesMessage.CastlesError.NoActivityHandle,
                )
            }
            PosRequestMessageType.CANCEL -> {
                // Cleanup runs before the state switch, so dialogs are gone and orientation
                // unlocked before returnState handles the cancel.
                cleanup()
                setNextState(returnState)
                passPosRequestMessageToNextState(posMessage)
            }
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: ${posMessage.type}"))
        }
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage) {
        // Any device message ends the prompt and is replayed at the start of returnState.
        cleanup()
        setNextState(returnState)
        passDeviceMessageToStartOfNextState(deviceMessage)
    }

    private fun launchCashbackOptions(paymentOptions: PaymentOptions, activity: FragmentActivity) {
        // Orientation stays locked while the dialogs are up; cleanup unlocks it.
        orientationManager.lock()
        // The first callback opens custom entry and the second receives a chosen amount; both
        // check against the same maxCashbackAmount.
        val dialog = fragmentFactory.getCashbackFragment(
            paymentOptions,
            { launchCustomCashbackEntry(paymentOptions.maxCashbackAmount, activity) },
            { onEntry(it, paymentOptions.maxCashbackAmount, activity) },
        )
        // The dialog is built on the calling thread but shown on the main dispatcher; the fields
        // are set at once, so cleanup can reach them even before the show runs.
        cashbackJob = CoroutineScope(coroutineDispatchers.main).launch {
            dialog.show(activity.supportFragmentManager, "CashbackFragment")
            context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CASHBACK)
        }
        cashbackEntryDialog = dialog
    }

    private fun launchCustomCashbackEntry(maxCashbackAmount: BigDecimal, activity: FragmentActivity) {
        orientationManager.lock()
        val dialog = fragmentFactory.getNumericalEntryFragment(
            NumericalEntryFragment.Type.CASHBACK,
            { onEntry(it, maxCashbackAmount, activity) }
        )
        customJob = CoroutineScope(coroutineDispatchers.main).launch {
            dialog.show(activity.supportFragmentManager, "NumericalEntry")
            context.updateProgress(PoiDeviceProgressMessage.ENTER_CASHBACK_AMOUNT)
        }
        customEntryDialog = dialog
    }

    private fun onEntry(entry: BigDecimal, maxCashbackAmount: BigDecimal, activity: FragmentActivity) {
        // BigDecimal comparison uses compareTo, so scale is ignored: with a maximum of 40, an
        // entry of 40.00 is accepted and 40.01 opens the error dialog while the entry dialogs stay
        // open for another try.
        if (entry > maxCashbackAmount) {
            showErrorDialog(maxCashbackAmount, activity)
        } else {
            deviceMsgListener.messageReceived(CastlesMessage.CashbackAmount(entry))
            // Reports the amount and closes the dialogs but does not change state here.
            cleanup()
        }
    }

    private fun showErrorDialog(maxCashbackAmount: BigDecimal, activity: FragmentActivity) {
        // The error dialog is built inside the coroutine, so its field is set only once the job
        // runs; cleanup cancels the job in case it has not.
        cashbackErrorJob = CoroutineScope(coroutineDispatchers.main).launch {
            val dialog = fragmentFactory.getCashbackErrorDialog(activity)
            // Closing the error clears the custom amount so it can be entered again
            dialog.showCashbackError(maxCashbackAmount) {
                customEntryDialog?.resetEntry()
            }
            cashbackErrorDialog = dialog
        }
    }

    private fun cleanup() {
        cashbackEntryDialog?.dismissView()
        cashbackJob?.cancel()
        cashbackJob = null

        customEntryDialog?.dismissView()
        customJob?.cancel()
        customJob = null

        // Cleared to null so a later cleanup does not touch the same dialog again.
        cashbackErrorDialog?.cancel()
        cashbackErrorDialog = null
        cashbackErrorJob?.cancel()
        cashbackErrorJob = null

        orientationManager.unlock()
    }
}
