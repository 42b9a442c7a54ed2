/*
 * Provides a full-screen PIN entry screen on top of FullscreenEntryFragment. The prompt is chosen
 * once from isInvalidPin. While the PIN is typed, the screen receives only a digit count and shows
 * matching asterisks, so the digits themselves never reach this class.
 */
package com.valrefen.castles.ui

import android.os.Bundle
import android.view.View
import com.valrefen.poi.ui.sdk.DecimalFormatter
import com.valrefen.poi.ui.sdk.FullscreenEntryFragment
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.util.StringUtil

class PinpadFragment(
    pinpadText: PinpadText,
    pinpadStyle: PinpadStyle,
    decimalFormat: PoiDecimalFormat,
    showVirtualKeyboard: Boolean,
    isInvalidPin: Boolean
) : FullscreenEntryFragment(
    pinpadText,
    pinpadStyle,
    DecimalFormatter(decimalFormat::format),
    showVirtualKeyboard
) {
    /**
     * Fixed at construction, so showing the invalid-PIN prompt again requires a new instance.
     */
    private val description = if(isInvalidPin) pinpadText.invalidPin else pinpadText.enterPin
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updatePinpadText(description, pinpadText.submit, pinpadText.cancel)
    }

    // Masks the entered PIN, one '*' per digit
    fun showDigits(digitCount: Int) {
        // Hops to the main thread, so counts reported from other threads can update the view.
        requireActivity().runOnUiThread {
            // A count of 4 shows "****", and a count of 0 yields an empty string.
            val text = StringUtil.repeat('*', digitCount)
            showEnteredText(text)
        }
    }

    companion object {
        const val TAG = "PinpadFragment"
    }
}
