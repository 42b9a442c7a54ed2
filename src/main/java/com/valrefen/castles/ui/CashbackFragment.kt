/*
 * Presents a full-screen cashback chooser with three preset amounts, a custom-amount choice and a
 * no-cashback choice. Presets arrive as whole cents in PaymentOptions and are turned into
 * two-decimal amounts, both for their labels and for the value handed to onEntry, so the shown and
 * chosen amounts agree. Tapping a button only reports the choice through onEntry or
 * launchCustomEntry; closing the dialog is left to the caller through dismissView.
 */
package com.valrefen.castles.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.R
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.currency.PoiDecimalFormat
import java.math.BigDecimal
import java.math.RoundingMode

class CashbackFragment(
    private val paymentOptions: PaymentOptions,
    private val pinpadText: PinpadText,
    private val pinpadStyle: PinpadStyle,
    private val decimalFormat: PoiDecimalFormat,
    private val logger: Logger,
    private val launchCustomEntry: () -> Unit,
    private val onEntry: (BigDecimal) -> Unit
) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the full-screen style is in place before the DialogFragment creates
        // its dialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val tview = inflater.inflate(R.layout.valrefen_button_selection_layout, container, false)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so the user must pick one of the five buttons.
        dialog?.setCancelable(false)
        pinpadStyle.applyStyleToPredefinedTipView(
            tview,
            pinpadText.cashback,
            formatDisplay(paymentOptions.cashbackOption1),
            formatDisplay(paymentOptions.cashbackOption2),
            formatDisplay(paymentOptions.cashbackOption3),
            pinpadText.other,
            pinpadText.none
        )
        // Buttons 1 to 3 map to cashbackOption1 to 3 in order; using the same getAmount conversion
        // as the labels keeps the value equal to what was shown.
        tview.findViewById<View>(com.valrefen.castles.R.id.prompt_line1_button).withForegroundRipple().setOnClickListener {
            onEntry(getAmount(paymentOptions.cashbackOption1))
        }
        tview.findViewById<View>(com.valrefen.castles.R.id.prompt_line2_button).withForegroundRipple().setOnClickListener {
            onEntry(getAmount(paymentOptions.cashbackOption2))
        }
        tview.findViewById<View>(com.valrefen.castles.R.id.prompt_line3_button).withForegroundRipple().setOnClickListener {
            onEntry(getAmount(paymentOptions.cashbackOption3))
        }
        tview.findViewById<View>(com.valrefen.castles.R.id.prompt_line4_button).withForegroundRipple().setOnClickListener {
            // Button 4 reports no amount here; the custom entry path launched here has to supply
            // it.
            launchCustomEntry()
        }
        tview.findViewById<View>(com.valrefen.castles.R.id.prompt_line5_button).withForegroundRipple().setOnClickListener {
            // Button 5 means no cashback and reports zero rather than skipping onEntry.
            onEntry(BigDecimal.ZERO)
        }
        return tview
    }

    private fun formatDisplay(cashbackAmount: Int): String {
        return decimalFormat.format(getAmount(cashbackAmount).toDouble())
    }

    fun dismissView() {
        // Skipped when the fragment is not attached, since requireActivity would throw then.
        if (!isAdded) {
            return
        }
        // Posted to the UI thread so callers on other threads can close it.
        requireActivity().runOnUiThread { dialog?.dismiss() }
    }

    // Converts an amount in cents to a two-decimal currency value
    private fun getAmount(cashbackAmount: Int): BigDecimal {
        var result = BigDecimal.ZERO
        try {
            // Example: 1550 cents gives 15.5, the string "15.5" keeps that value exact, and
            // setScale then turns it into 15.50.
            result = BigDecimal((cashbackAmount / 100.0).toString())
        } catch (e: NumberFormatException) {
            logger.d("Exception occurred when converting cashback entry: ${e.message}")
        }
        // On a conversion failure the zero default comes back as 0.00.
        return result.setScale(2, RoundingMode.HALF_UP)
    }

    companion object {
        const val TAG = "CashbackFragment"
    }
}
