package com.valrefen.castles.comm.transaction

import CTOS.emv.EMVCandidateList
import androidx.fragment.app.FragmentActivity
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dialog for selecting the card application (AID) when the card offers multiple candidates.
 *
 * Implemented as a subclass of [PaymentTypeSelectionDialog]; supplies a card-removal watchdog
 * (which reports early removal if the card is pulled out mid-selection) plus the
 * candidate-list-to-labels mapping.
 */
class AidSelectorDialog internal constructor(
    activity: FragmentActivity,
    pinpadText: PinpadText,
    pinpadStyle: PinpadStyle,
    private val deviceMessageReceivedListener: CastlesMessageReceivedListener,
    private val isCardInserted: () -> Boolean,
    orientationManager: OrientationManager,
    private val coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    private val cardInsertedCheckCoroutineScope: CoroutineScope =
        CoroutineScope(coroutineDispatchers.io)
) : PaymentTypeSelectionDialog<Int>(
        activity,
        pinpadText,
        pinpadStyle,
        orientationManager
    ) {
    /**
     * Card presence is polled every 500 ms. The first check waits one full interval.
     */
    companion object {
        private const val CHECK_CARD_INSERTED_MS = 500L
        /**
         * Sentinel returned when choosePaymentType yields null; it is never a valid candidate
         * index.
         */
        private const val NO_SELECTION = -1
    }

    /**
     * Shows the selector over [candidates] and suspends until a result is available.
     *
     * @return the candidate index chosen ([0, [candidates].candidateNum)), or
     *         [NO_SELECTION] (`-1`) if no candidate was chosen.
     */
    suspend fun chooseCandidate(candidates: EMVCandidateList): Int {
        // Polling starts before the selector suspends, so removal during the selection is
        // detected.
        checkCardInserted()
        val result = try {
            choosePaymentType(
                Array(candidates.candidateNum) {
                    // Each label maps to its own index. With candidateNum 3, the choices return 0,
                    // 1 or 2.
                    String(candidates.candidateBuf[it].appLabel) to it
                },
                pinpadText.selectPaymentType
            )
        } finally {
            // Stops polling once the selection ends, so no EmvEarlyRemoval follows the selection.
            cardInsertedCheckCoroutineScope.cancel()
        }
        return result ?: NO_SELECTION
    }

    private fun checkCardInserted() {
        cardInsertedCheckCoroutineScope.launch {
            while (isActive) {
                delay(CHECK_CARD_INSERTED_MS)

                if (!isCardInserted()) {
                    // This cancels only this polling job. The listener below still runs because
                    // messageReceived does not suspend.
                    cancel()
                    deviceMessageReceivedListener.messageReceived(CastlesMessage.EmvEarlyRemoval)
                    // The break ensures removal is reported at most once per poll.
                    break
                }
            }
        }
    }
}
