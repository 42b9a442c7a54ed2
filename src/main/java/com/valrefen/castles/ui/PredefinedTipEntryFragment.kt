/*
 * Shows a full-screen, non-cancelable tip picker built from a PromptForTipRequest and reports the
 * chosen tip amount through onEntry. onCreateView has pinpadStyle fill in five buttons: three
 * percentage tips shown as "percent (amount)", an "other" button that runs launchCustomTipEntry
 * instead of returning an amount, and a no-tip button that returns zero. Both the labels and the
 * click results come from getAmount, so the amount shown is the amount reported. dismissView lets
 * callers on any thread close the dialog once it is attached.
 */
package com.valrefen.castles.ui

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
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.tip.PromptForTipRequest
import java.math.BigDecimal
import java.math.RoundingMode

class PredefinedTipEntryFragment(
    private val promptForTipRequest: PromptForTipRequest,
    private val pinpadText: PinpadText,
    private val pinpadStyle: PinpadStyle,
    private val logger: Logger,
    private val launchCustomTipEntry: () -> Unit,
    private val onEntry: (BigDecimal) -> Unit
) : DialogFragment() {

    companion object {
        const val TAG = "PredefinedTipEntry"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen dialog theme must be set here in onCreate, before the dialog and its
        // window are built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.valrefen_button_selection_layout, container, false)
        // Cancelable false means back or an outside touch cannot close the dialog, so the caller
        // hears back only through onEntry or launchCustomTipEntry.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCancelable(false)

        // Set text for 5 buttons, format for tips.
        pinpadStyle.applyStyleToPredefinedTipView(
            view,
            pinpadText.selectTip,
            formatTipForDisplay(promptForTipRequest.tip1, promptForTipRequest.baseAmount, promptForTipRequest.decimalFormat),
            formatTipForDisplay(promptForTipRequest.tip2, promptForTipRequest.baseAmount, promptForTipRequest.decimalFormat),
            formatTipForDisplay(promptForTipRequest.tip3, promptForTipRequest.baseAmount, promptForTipRequest.decimalFormat),
            pinpadText.other,
            pinpadText.noTip
        )

        // Attach behavioral click listeners
        view.findViewById<View>(com.valrefen.castles.R.id.prompt_line1_button).withForegroundRipple()
            .setOnClickListener { onEntry(getAmount(promptForTipRequest.tip1, promptForTipRequest.baseAmount)) }
        // Each predefined button recomputes its tip from the request at click time with the same
        // rule used for its label.
        view.findViewById<View>(com.valrefen.castles.R.id.prompt_line2_button).withForegroundRipple()
            .setOnClickListener { onEntry(getAmount(promptForTipRequest.tip2, promptForTipRequest.baseAmount)) }
        view.findViewById<View>(com.valrefen.castles.R.id.prompt_line3_button).withForegroundRipple()
            .setOnClickListener { onEntry(getAmount(promptForTipRequest.tip3, promptForTipRequest.baseAmount)) }
        // The fourth button returns no amount; custom entry is left entirely to the caller's
        // callback.
        view.findViewById<View>(com.valrefen.castles.R.id.prompt_line4_button).withForegroundRipple()
            .setOnClickListener { launchCustomTipEntry.invoke() }
        // No tip is reported as BigDecimal.ZERO, not as a missing value.
        view.findViewById<View>(com.valrefen.castles.R.id.prompt_line5_button).withForegroundRipple()
            .setOnClickListener { onEntry(BigDecimal.ZERO) }

        return view
    }

    /**
     * Rounds to two places before converting to Double for the formatter, so the label matches the
     * two-decimal amount that onEntry would receive.
     */
    private fun getAmountFormatted(baseAmount: BigDecimal, tipPercent: Int, decimalFormat: PoiDecimalFormat): String {
        return decimalFormat.format(getAmount(tipPercent, baseAmount).setScale(2, RoundingMode.HALF_UP).toDouble())
    }

    /**
     * For example, 15 and a base of 20.00 give "15% (" plus the formatted 3.00 plus ")".
     */
    private fun formatTipForDisplay(tipPercent: Int, baseAmount: BigDecimal, decimalFormat: PoiDecimalFormat): String {
        return "$tipPercent%" + " (${getAmountFormatted(baseAmount, tipPercent, decimalFormat)})"
    }

    /**
     * Returns quietly if the fragment is not attached, since requireActivity would throw; the
     * dismiss is posted to the UI thread so callers on background threads can use it.
     */
    fun dismissView() {
        if (!isAdded) return
        requireActivity().runOnUiThread {
            dialog?.dismiss()
        }
    }

    /**
     * The percent is turned into a fraction (100.0 * p / 10000.0 equals p / 100), then multiplied
     * by the base. For p = 15 and base 20.00 this gives 0.15 × 20.00 = 3.0000, which is rounded
     * half-up to 3.00. If the conversion throws, the error is logged and the result is 0.00.
     */
    private fun getAmount(amountTentative: Int, baseAmount: BigDecimal): BigDecimal {
        var amount = BigDecimal.ZERO
        try {
            amount = BigDecimal((100.0 * amountTentative / 10000.0).toString()).multiply(baseAmount)
        } catch (e: NumberFormatException) {
            logger.d("Exception occurred when converting predefined tip entry: ${e.message}")
        }
        return amount.setScale(2, RoundingMode.HALF_UP)
    }
}
