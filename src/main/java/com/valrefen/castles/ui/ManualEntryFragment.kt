/*
 * Provides a full-screen screen for typing the card number by hand. It reuses
 * FullscreenEntryFragment and only changes the prompt labels.
 */
package com.valrefen.castles.ui

import android.os.Bundle
import android.view.View
import com.valrefen.poi.ui.sdk.DecimalFormatter
import com.valrefen.poi.ui.sdk.FullscreenEntryFragment
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poilib.currency.PoiDecimalFormat

class ManualEntryFragment(
    pinpadText: PinpadText,
    pinpadStyle: PinpadStyle,
    decimalFormat: PoiDecimalFormat,
    showVirtualKeyboard : Boolean
) : FullscreenEntryFragment(pinpadText, pinpadStyle, DecimalFormatter(decimalFormat::format), showVirtualKeyboard) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super, so the base views exist before their prompt, submit and cancel labels
        // are replaced.
        updatePinpadText(pinpadText.enterPan, pinpadText.submit, pinpadText.cancel)
    }

    companion object {
        const val TAG = "ManualEntry"
    }
}
