/*
 * Shows the explanation screen for a custom tip style, with an illustration and a description
 * chosen by gratuity type. onAttach creates the image repository before the view exists, so
 * onViewCreated can look up a downloaded image and fall back to a bundled drawable when none is
 * cached. When hosted by the settings fragment, the screen also sets that parent's toolbar title
 * and resets its accessibility focus. It reports a view event to analytics each time the view is
 * created.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

import kotlinx.coroutines.launch

internal class V3TippingCustomAmountFragment : Fragment() {

    companion object {
        val TAG: String = "V3TippingCustomAmountFragment"
        private const val GRATUITY_TYPE = "V3TippingCustomAmountFragment.Gratuity.Type"

        /**
         * Stores the tipping flag under the parent fragment's key and the gratuity type under this
         * fragment's own key, and only the gratuity type is read back here.
         */
        fun newInstance(isTippingEnabled: Boolean, gratuityType: Int) = V3TippingCustomAmountFragment().apply {
            arguments = bundleOf(
                V3TippingSettingsFragment.TIPPING_ENABLED_KEY to isTippingEnabled,
                GRATUITY_TYPE to gratuityType
            )
        }
    }

    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsImageRepository = V3TippingSettingsImageRepository.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_v3_tipping_custom_amount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast yields null when the fragment is hosted by anything other than
        // V3TippingSettingsFragment, and then the toolbar title and focus reset are skipped.
        val parent = parentFragment as? V3TippingSettingsFragment
        parent?.setToolbarTitle(R.string.v3_settings_tipping_style_custom_tip_title)
        parent?.resetAccessibilityFocus()

        val imageView = view.findViewById<ImageView>(R.id.tipping_custom_image)
        val descriptionView = view.findViewById<TextView>(R.id.tipping_custom_description)

        // Bundle.getInt returns 0 for a missing key, so this is null only when there are no
        // arguments at all, and a 0 falls into the total-amount branch.
        val gratuityType = arguments?.getInt(GRATUITY_TYPE)

        gratuityType?.let {
            lifecycleScope.launch {
                // The cached lookup suspends until the repository answers, and the description is
                // set only after it returns, so image and text appear together.
                getCachedSettingsBitmap(it)?.let { bitmap ->
                    imageView.setImageBitmap(bitmap)
                } ?: run {
                    imageView.setImageResource(getCustomAmountImageResId(it))
                }

                descriptionView.setText(getCustomAmountDescriptionResId(it))
            }
        }

        reportViewedCustomTipScreen()
    }

    private fun reportViewedCustomTipScreen() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedCustomTipScreen(readerModel = ReaderModel.DatecsV3)
        )
    }

    // Gratuity type 1 is the extra amount; anything else is treated as the total amount.
    private suspend fun getCachedSettingsBitmap(gratuityType: Int?): Bitmap? {
        return gratuityType?.let { safeGratuityType ->
            val type = when (safeGratuityType) {
                1 -> V3TippingSettingsImageType.Extra
                else -> V3TippingSettingsImageType.Total
            }

            // This returns null when the repository has not been created, which leads to the
            // bundled drawable.
            settingsImageRepository?.getCachedImage(type)
        }
    }

    private fun getCustomAmountImageResId(gratuityType: Int?): Int {
        val resId = when (gratuityType) {
            1 -> R.drawable.activation_v3_in_app_tipping_extra
            else -> R.drawable.activation_v3_in_app_tipping_total
        }

        return resId
    }

    private fun getCustomAmountDescriptionResId(gratuityType: Int?): Int {
        val resId = when (gratuityType) {
            1 -> R.string.v3_settings_tipping_extra_amount_description
            else -> R.string.v3_settings_tipping_total_amount_description
        }

        return resId
    }
}
