package com.valrefen.castles.comm.transaction

import androidx.fragment.app.FragmentActivity
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poilib.host.AccountType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dialog for selecting the payment account type (checking vs savings).
 *
 * While the dialog is shown, the card is polled; if it is removed, an
 * [CastlesMessage.EmvEarlyRemoval] message is reported.
 */
class AccountSelectorDialog internal constructor(
    activity: FragmentActivity,
    pinpadText: PinpadText,
    pinpadStyle: PinpadStyle,
    private val deviceMessageReceivedListener: CastlesMessageReceivedListener,
    private val isCardInserted: () -> Boolean,
    orientationManager: OrientationManager,
    private val coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    private val cardInsertedCheckCoroutineScope: CoroutineScope =
        CoroutineScope(coroutineDispatchers.io)
) : PaymentTypeSelectionDialog<AccountType>(
        activity,
        pinpadText,
        pinpadStyle,
        orientationManager
    ) {
    /**
     * Card presence is polled every 500 ms. The first check runs only after one full interval, so
     * a removal can be reported up to about 500 ms late.
     */
    companion object {
        private const val CHECK_CARD_INSERTED_MS = 500L
    }

    /**
     * Shows the selector with the checking and savings account types and
     * suspends until a result is available.
     *
     * @return [AccountType.CHECKING], [AccountType.SAVINGS], or `null` if no
     *         account type was chosen.
     */
    suspend fun chooseAccount(): AccountType? {
        // Polling starts before choosePaymentType suspends, so a card pulled while the selector is
        // up is still seen.
        checkCardInserted()
        val result = try {
            choosePaymentType(
                arrayOf(
                    pinpadText.chequing to AccountType.CHECKING,
                    pinpadText.savings to AccountType.SAVINGS
                ),
                pinpadText.selectAccount
            )
        } finally {
            // Ends the poll once a result exists or the selection ends abnormally, so no
            // EmvEarlyRemoval is sent after the selector is gone.
            cardInsertedCheckCoroutineScope.cancel()
        }
        return result
    }

    private fun checkCardInserted() {
        cardInsertedCheckCoroutineScope.launch {
            while (isActive) {
                delay(CHECK_CARD_INSERTED_MS)

                if (!isCardInserted()) {
                    // This cancels only the launched polling job, not
                    // cardInsertedCheckCoroutineScope. messageReceived is not suspending, so it
                    // still runs afterwards.
                    cancel()
                    deviceMessageReceivedListener.messageReceived(CastlesMessage.EmvEarlyRemoval)
                    // Removal is reported at most once per poll.
                    break
                }
            }
        }
    }
}
