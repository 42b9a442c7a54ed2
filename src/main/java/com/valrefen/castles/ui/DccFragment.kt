/*
 * Shows a full-screen dialog that cannot be cancelled, in which the cardholder picks between a
 * local panel and a foreign panel. Both panels are filled from DccDisplayData and share the same
 * child view ids. onCreate sets the dialog style first. onCreateView then binds the texts and
 * click listeners, so a tap on the local panel reports DECLINED through onEntry and a tap on the
 * foreign panel reports ACCEPTED. The fragment never closes itself after a choice, so the caller
 * closes it with dismissView.
 */
package com.valrefen.castles.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.R
import com.valrefen.poilib.dcc.DccSelectionStatus

class DccFragment(
    private val data: DccDisplayData,
    private val pinpadText: PinpadText,
    private val onEntry: (DccSelectionStatus) -> Unit
) : DialogFragment() {
    private lateinit var paragraph : TextView
    private lateinit var requiredText : TextView
    private lateinit var foreignDcc : ViewGroup
    private lateinit var localDcc : ViewGroup

    /**
     * The flag fields hold drawable resource names, not ids. The local panel uses one rate line
     * and the foreign panel uses up to three.
     */
    data class DccDisplayData(
        val paragraph : String,
        val dccLocal : String,
        val flagLocal : String,
        val dccLocalRate : String,
        val dccForeign: String,
        val flagForeign: String,
        val foreignRate1: String,
        val foreignRate2: String,
        val foreignRate3 : String
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.valrefen_dcc_selection_layout, container, false)
        dialog?.requestWindowFeature(STYLE_NO_TITLE)
        /**
         * Stops the back key or an outside tap from closing the dialog, so it only goes away once
         * a choice leads the caller to dismiss it.
         */
        dialog?.setCancelable(false)
        paragraph = view.findViewById(com.valrefen.castles.R.id.dccparagraph)
        paragraph.text =  data.paragraph
        requiredText = view.findViewById(com.valrefen.castles.R.id.dccRequiredText)
        requiredText.text = pinpadText.selectChoiceOfPayment

        // Choosing the local currency declines the DCC offer
        localDcc = view.findViewById(com.valrefen.castles.R.id.local_dcc)
        localDcc.addForegroundRipple()
        /**
         * The empty strings for rates 2 and 3 make setDccData hide those lines, so the local panel
         * shows a single rate.
         */
        setDccData(localDcc, data.flagLocal, data.dccLocal, data.dccLocalRate, "", "")
        localDcc.setOnClickListener {
            onEntry(DccSelectionStatus.DECLINED)
        }

        foreignDcc = view.findViewById(com.valrefen.castles.R.id.foreign_dcc)
        foreignDcc.addForegroundRipple()
        setDccData(foreignDcc, data.flagForeign, data.dccForeign, data.foreignRate1, data.foreignRate2, data.foreignRate3)
        foreignDcc.setOnClickListener {
            onEntry(DccSelectionStatus.ACCEPTED)
        }
        return view
    }

    /**
     * Looks up each child by id inside dccLayout, so the same ids resolve separately in each
     * panel. The rate 2 and rate 3 lines are GONE when their text is null or empty; for example,
     * "" collapses the line instead of leaving a blank row.
     */
    private fun setDccData(dccLayout: ViewGroup, flagName: String, dccLocation: String, dccRateText: String, rateC2Text: String?, rateC3Text: String?) {
        val dccFlag = dccLayout.findViewById<ImageView>(com.valrefen.castles.R.id.dcc_flag)
        // The flag drawable is looked up by its resource name
        val resid = dccFlag.context.resources.getIdentifier(flagName, "drawable", dccFlag.context.packageName)
        dccFlag.setBackgroundResource(resid)
        val dccLocationView = dccLayout.findViewById<TextView>(com.valrefen.castles.R.id.location_general)
        dccLocationView.text = dccLocation
        val rate1View = dccLayout.findViewById<TextView>(com.valrefen.castles.R.id.rate_1)
        rate1View.text = dccRateText
        val rate2View = dccLayout.findViewById<TextView>(com.valrefen.castles.R.id.rate_2)
        rate2View.text = rateC2Text ?: ""
        rate2View.visibility = if (rateC2Text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val rate3View = dccLayout.findViewById<TextView>(com.valrefen.castles.R.id.rate_3)
        rate3View.text = rateC3Text ?: ""
        rate3View.visibility = if (rateC3Text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is built, so it has to run here rather than
        // in onCreateView.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    fun dismissView() {
        // requireActivity would throw when the fragment is not attached, so a call made before
        // showing or after removal does nothing.
        if(!isAdded) return
        // Moves the dismissal to the main thread, so callers on worker threads can close the
        // dialog.
        requireActivity().runOnUiThread {
            dialog?.dismiss()
        }
    }


    companion object {
        const val TAG = "DccSelection"
    }
}
