/*
 * Asks the user to choose debit or credit through the shared payment-type selection dialog, and
 * suspends until a choice is made.
 */
package com.valrefen.castles.comm.transaction

import androidx.fragment.app.FragmentActivity

import com.valrefen.castles.comm.OrientationManager
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poilib.PoiCardType

class CardSelectorDialog(
    activity: FragmentActivity,
    pinpadText: PinpadText,
    pinpadStyle: PinpadStyle,
    orientationManager: OrientationManager
) : PaymentTypeSelectionDialog<PoiCardType>(activity, pinpadText, pinpadStyle, orientationManager) {

    /**
     * Each pair links a label from pinpadText to the PoiCardType it stands for. The last argument
     * is the prompt text shown for the choice.
     */
    suspend fun chooseCardType() = choosePaymentType(arrayOf(
        pinpadText.debit to PoiCardType.DEBIT,
        pinpadText.credit to PoiCardType.CREDIT
    ), pinpadText.selectPaymentType)
}
