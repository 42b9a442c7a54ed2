/*
 * Shows a modal message telling the user that cashback exceeds the allowed maximum, with one
 * button that closes it. The caller's dismiss listener runs when it closes, whether through that
 * button or through cancel, which acts on the dialog kept from the last show.
 */
package com.valrefen.castles.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.R
import com.valrefen.poilib.currency.PoiDecimalFormat
import java.math.BigDecimal

class CashbackErrorDialog(
    private val activity: FragmentActivity,
    private val pinpadText: PinpadText,
    private val pinpadStyle: PinpadStyle,
    private val decimalFormat: PoiDecimalFormat
) {
    private var rememberDialog: Dialog? = null
    fun showCashbackError(maxCashbackAmount: BigDecimal, doOnDismissListener: DialogInterface.OnDismissListener) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.valrefen_dialog_selection_layout)
        // Back presses and outside taps are ignored, so the OK button or cancel() are the only
        // ways to close it.
        dialog.setCancelable(false)
        dialog.setOnDismissListener(doOnDismissListener)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val ok = dialog.findViewById<TextView>(R.id.dialog_cancel_textview)
        ok?.apply {
            setOnClickListener { dialog.dismiss() }
            text = pinpadText.ok
        }
        dialog.findViewById<TextView>(R.id.dialog_title_textview)?.apply {
            // The limit goes through double before formatting, so it is shown in the format's own
            // style rather than as the BigDecimal's scale.
            val format = decimalFormat.format(maxCashbackAmount.toDouble())
            text = pinpadText.getCashbackLimitExceeded("", format)
        }
        pinpadStyle.applyStyle(dialog)
        dialog.show()
        rememberDialog = dialog
    }
    fun cancel() {
        // Dialog.cancel also dismisses, so the listener given to showCashbackError still runs;
        // clearing the reference makes a second call do nothing.
        rememberDialog?.cancel()
        rememberDialog = null
    }
}
