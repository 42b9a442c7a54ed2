package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * The tipping settings' first screen, inside [V3TippingSettingsFragment]; its arguments say
 * whether the refund tip toggle shows.
 */
internal class V3TippingSelectionFragment : Fragment() {

    companion object {
        fun newInstance(showRefundTipToggle: Boolean) = V3TippingSelectionFragment().apply {
            arguments = bundleOf(V3TippingSettingsFragment.V3_TIPPING_SETTINGS_SHOW_REFUND_TIP to showRefundTipToggle)
        }
    }
}
