/*
 * Runs a tip prompt on the device. A POS PROMPT_TIP message opens a predefined-tip dialog on the
 * main dispatcher, and from that dialog the user can switch to a free-form numerical entry. Either
 * dialog reports its amount through onEntry, which posts a TipAmount device message and tears down
 * the UI. handleDeviceMessage then rounds the amount, emits a completion event and moves to
 * OnlineState. The dialog references, their launch jobs and the orientation lock are state shared
 * with cleanup, which runs on entry, cancel or device error.
 */
package com.valrefen.castles.flow

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.castles.ui.CastlesNumericalEntryFragment
import com.valrefen.castles.ui.PredefinedTipEntryFragment
import com.valrefen.poi.ui.sdk.NumericalEntryFragment
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.tip.PromptForTipRequest

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TipPromptState(
    context: CastlesContext,
    private val fragmentFactory: CastlesFragmentFactory,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val orientationManager: OrientationManager,
    private val getActivity: () -> FragmentActivity?
) : AbstractCastlesState(context) {
    /**
     * Takes the fragment factory, orientation manager and activity supplier from the context's
     * channel and uses CastlesCoroutineDispatchers, while the primary constructor lets each be
     * passed in separately.
     */
    constructor(context: CastlesContext) : this(
        context,
        context.channel.fragmentFactory,
        CastlesCoroutineDispatchers,
        context.channel.orientationManager,
        context.channel::activity)

    /**
     * The jobs and dialogs are kept so cleanup can cancel a show that has not run yet and dismiss
     * any dialog already open.
     */
    private var predefinedTipJob: Job? = null
    private var predefinedTipEntryDialog: PredefinedTipEntryFragment? = null
    private var customTipEntryDialog: CastlesNumericalEntryFragment? = null
    private var customTipJob: Job? = null

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.PROMPT_TIP -> {
                // With no activity or fragment manager no dialog can be shown, so a
                // NoActivityHandle error is fed back as a device message, which ends the state
                // through handleDeviceMessage.
                getActivity()?.supportFragmentManager?.let { fragmentManager ->
                    launchPredefinedTipEntry(posMessage.data as PromptForTipRequest, fragmentManager)
                } ?: deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            }
            // The dialogs are dismissed before throwing, and context.userCancel picks the failure
            // code, 3133 or 3137.
            PosRequestMessageType.CANCEL -> {
                cleanup()
                if (context.userCancel) {
                    throw PoiLibFailureException("UserCancel", 3133)
                } else {
                    throw PoiLibFailureException("POS Abort", 3137)
                }
            }
            else -> setEvent(InformationalPoiEvent("Message not supported at this time: ${posMessage.type}"))
        }
    }

    /**
     * Both dialogs use this callback, and it routes the amount through deviceMsgListener, so
     * completion happens in handleDeviceMessage rather than here.
     */
    internal fun onEntry(amount: BigDecimal) {
        deviceMsgListener.messageReceived(CastlesMessage.TipAmount(amount))
        cleanup()
    }

    private fun launchCustomTipEntry(fragmentManager: FragmentManager) {
        context.updateProgress(PoiDeviceProgressMessage.ENTER_TIP_AMOUNT)
        val dialog =
            fragmentFactory.getNumericalEntryFragment(NumericalEntryFragment.Type.TIP, this::onEntry)
        customTipJob = CoroutineScope(this.coroutineDispatchers.main).launch {
            dialog.show(fragmentManager, "NumericalEntry")
        }
        customTipEntryDialog = dialog
    }

    private fun launchPredefinedTipEntry(promptForTipRequest: PromptForTipRequest, fragmentManager: FragmentManager) {
        // Orientation stays locked while the tip dialogs are up, and cleanup unlocks it.
        orientationManager.lock()
        context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_TIP)
        // The second callback switches to free-form tip entry
        val dialog =
            fragmentFactory.getPredefinedTipEntryFragment(promptForTipRequest,
                { launchCustomTipEntry(fragmentManager) }, this::onEntry)
        // Showing a dialog is a fragment transaction, so it is launched on the main dispatcher.
        predefinedTipJob = CoroutineScope(coroutineDispatchers.main).launch {
            dialog.show(fragmentManager, "PredefinedTipEntry")
        }
        predefinedTipEntryDialog = dialog
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage) {
        when (deviceMessage) {
            is CastlesMessage.TipAmount -> {
                finishAndSendData(deviceMessage.amount)
            }
            is CastlesMessage.CastlesError -> {
                cleanup()
                setEvent(ErrorPoiEvent(deviceMessage.message, deviceMessage.errorCode))
                setNextState(OnlineState(context))
            }
            else -> {
                logDeviceMessage(deviceMessage)
            }
        }
    }

    private fun finishAndSendData(amount: BigDecimal) {
        // HALF_UP to two places turns 1.005 into 1.01 and 2.5 into 2.50.
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.TIP_COMPLETE, amount.setScale(2, RoundingMode.HALF_UP)))
        setNextState(OnlineState(context))
    }

    /**
     * The null-safe calls skip a dialog or job that was never created, so this can run from any
     * path, and unlock is called on every run.
     */
    private fun cleanup() {
        customTipEntryDialog?.dismissView()
        customTipJob?.cancel()
        customTipJob = null
        predefinedTipEntryDialog?.dismissView()
        predefinedTipJob?.cancel()
        predefinedTipJob = null
        orientationManager.unlock()
    }
}
