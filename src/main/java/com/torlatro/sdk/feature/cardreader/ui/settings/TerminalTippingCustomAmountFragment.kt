/*
 * Shows one illustration for the custom tip amount setting. newInstance stores a tipping flag and
 * an image resource in the arguments. onViewCreated reads the image back and sets it on the
 * layout's image view, falling back to a default drawable only when no arguments bundle is set.
 * When hosted by TerminalTippingSettingsFragment, it also sets that parent's title and resets its
 * accessibility focus.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.ui.R

internal class TerminalTippingCustomAmountFragment : Fragment() {

    companion object {
        private const val IMAGE_KEY = "TerminalTippingCustomAmountFragment.Image.Key"

        val TAG = "TerminalTippingCustomAmountFragment"

        fun newInstance(isTippingEnabled: Boolean, imgResId: Int) = TerminalTippingCustomAmountFragment()
            .apply {
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    IMAGE_KEY to imgResId
                )
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_terminal_tipping_custom_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Title and focus are updated only when the parent is a TerminalTippingSettingsFragment;
        // any other host leaves them untouched.
        parentFragment?.let { fragment ->
            if (fragment is TerminalTippingSettingsFragment) {
                fragment.setTitle(R.string.in_app_tipping_custom_tip_amount)
                fragment.resetAccessibilityFocus()
            }
        }

        (arguments?.getInt(IMAGE_KEY) ?: R.drawable.activation_touch_in_app_tipping_total)
            .let { resId ->
                val tippingCustomImageView = view.findViewById<ImageView>(R.id.tipping_custom_image)
                tippingCustomImageView.setImageResource(resId)
            }
    }
}
