/*
 * Shows a modal list of labelled choices and suspends until one is picked or the dialog is
 * cancelled, resuming with the chosen value or null. The screen orientation is locked for as long
 * as the dialog is open. cancel() releases that lock, and it also closes a dialog that is still
 * showing.
 */
package com.valrefen.castles.comm.transaction

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentActivity
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

open class PaymentTypeSelectionDialog<T>(
    private val activity: FragmentActivity,
    protected val pinpadText: PinpadText,
    protected val pinpadStyle: PinpadStyle,
    private val orientationManager: OrientationManager
) {
    protected suspend fun choosePaymentType(choices: Array<Pair<String, T>>, title: String): T? =
        suspendCoroutine { continuation ->
        orientationManager.lock()
        val dialog = Dialog(activity).apply {
            setContentView(R.layout.valrefen_dialog_selection_layout)
            // Back presses and outside taps can't close it, but a call to cancel() still triggers
            // the cancel listener, which resumes with null.
            setCancelable(false) // No dialog dismissal
            setOnCancelListener { continuation.resume(null) }
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Tapping Cancel dismisses the dialog rather than cancelling it, so the continuation is
        // resumed only once.
        dialog.findViewById<TextView>(R.id.dialog_cancel_textview)?.let {
            it.setOnClickListener {
                dialog.dismiss()
                continuation.resume(null)
            }
            it.text = pinpadText.cancel
        }
        dialog.findViewById<TextView>(R.id.dialog_title_textview)?.let {
            it.text = title
        }
        dialog.findViewById<LinearLayoutCompat>(R.id.list_card_view_layout)?.let { listLayout ->
            choices.forEachIndexed { index, choice ->
                if (index > 0) {
                    listLayout.addView(
                        LayoutInflater.from(listLayout.context).inflate(R.layout.divider_line, listLayout, false)
                    )
                }
                val item = LayoutInflater.from(listLayout.context)
                    .inflate(R.layout.valrefen_dialog_selection_item, listLayout, false)
                item.findViewById<TextView>(R.id.dialog_selection_textview)?.let {
                    it.setOnClickListener {
                        dialog.dismiss()
                        continuation.resume(choice.second)
                    }
                    it.text = choice.first
                }
                listLayout.addView(item)
            }
        }
        pinpadStyle.applyStyle(dialog)
        dialog.show()
        // The dialog is stored after show so that cancel() can close it later.
        rememberDialog = dialog
    }

    fun cancel() {
        rememberDialog?.takeIf { it.isShowing }?.cancel()
        rememberDialog = null
        orientationManager.unlock()
    }

    private var rememberDialog: Dialog? = null
}
