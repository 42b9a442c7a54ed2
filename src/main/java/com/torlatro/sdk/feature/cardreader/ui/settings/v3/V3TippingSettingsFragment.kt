/*
 * Hosts the tipping settings screen for the DatecsV3 reader. It reads a market-data URL and a
 * refund-tip flag from the arguments that newInstance builds, tints the toolbar's back arrow, and
 * shows the read-more link and the info message only when a URL is present. On first creation it
 * adds V3TippingSelectionFragment into the container. The public methods swap the container's
 * content and update the toolbar; they use toolbar, which is only assigned in onViewCreated, so
 * they must be called after the view exists.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

class V3TippingSettingsFragment : TorlatroFragment() {

    /**
     * Assigned in onViewCreated; setToolbarTitle and resetAccessibilityFocus throw
     * UninitializedPropertyAccessException if they are called before then.
     */
    private lateinit var toolbar: Toolbar

    companion object {
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"
        const val V3_TIPPING_SETTINGS_MARKET_DATA_URI = "V3TippingSettings.MarketData.Uri"
        const val V3_TIPPING_SETTINGS_SHOW_REFUND_TIP =
            "V3TippingSettings.RefundTip.toggle"

        /**
         * A null showRefundTipToggle is stored as null in the bundle, and Bundle.getBoolean then
         * returns false, so null behaves like false.
         */
        fun newInstance(marketData: String?, showRefundTipToggle: Boolean? = false) = V3TippingSettingsFragment()
            .apply {
                arguments = bundleOf(
                    V3_TIPPING_SETTINGS_MARKET_DATA_URI to marketData,
                    V3_TIPPING_SETTINGS_SHOW_REFUND_TIP to showRefundTipToggle
                )
            }
    }

    /**
     * Reads the flag from whichever fragment currently occupies the container, so after
     * replaceFragment the value comes from the replacement; it falls back to false when there is
     * no fragment, no arguments, or no key.
     */
    private fun reportReadMoreClicked() {
        val selectionFragment = childFragmentManager.findFragmentById(R.id.tipping_settings_container)
        val tippingEnabled = selectionFragment?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                tippingEnabled, ReaderModel.DatecsV3
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_v3_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle yields a null URL, which hides the link and the message, and
        // a false toggle.
        val marketDataUrl: String? = arguments?.getString(V3_TIPPING_SETTINGS_MARKET_DATA_URI)
        val showRefundTipToggle: Boolean = arguments?.getBoolean(V3_TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false
        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.apply {
            setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
            // Q and later use BlendModeColorFilter, while older versions use the PorterDuff
            // overload; mutate() keeps the tint from reaching other users of the same drawable's
            // shared state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(
                    requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
            } else {
                navigationIcon?.mutate()?.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.iconDefault), PorterDuff.Mode.SRC_IN)
            }
            setNavigationOnClickListener { requireActivity().onBackPressed() }
        }

        view.findViewById<TextView>(R.id.tipping_read_more).apply {
            visibility = if (marketDataUrl != null) View.VISIBLE else View.GONE
            // The span runs from start (0 on this empty builder) to the end of the appended
            // string, so the whole label is underlined; the result is copied into an immutable
            // SpannedString.
            text = SpannableStringBuilder().run {
                val underlined = UnderlineSpan()
                val start = length
                append(getString(R.string.in_app_tipping_read_more))
                setSpan(underlined, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                SpannedString(this)
            }
            setOnClickListener {
                reportReadMoreClicked()
                // Visibility only checks for null, so a blank URL leaves the link visible, and a
                // click then only reports analytics without opening anything.
                marketDataUrl?.takeIf { it.isNotBlank() }?.let {
                    Intent(Intent.ACTION_VIEW, Uri.parse(marketDataUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(this)
                    }
                }
            }
        }

        view.findViewById<OttoMessageComponent>(R.id.tipping_info_message).apply {
            visibility = if (marketDataUrl != null) View.VISIBLE else View.GONE
            setLeadingMessageIconDrawable(0)
        }

        // On recreation the fragment manager restores the existing child, and adding
        // unconditionally would stack a second selection fragment in the container.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) childFragmentManager.beginTransaction().apply {
            add(R.id.tipping_settings_container, V3TippingSelectionFragment.newInstance(showRefundTipToggle))
            commit()
        }
    }

    /**
     * The transaction is recorded on the child fragment manager's back stack under stackTag, so it
     * can later be popped by that tag.
     */
    fun replaceFragment(fragment: Fragment, stackTag: String) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.tipping_settings_container, fragment)
            addToBackStack(stackTag)
            commit()
        }
    }

    fun resetAccessibilityFocus() {
        // first() throws NoSuchElementException if the toolbar has no child views; focus goes to
        // whichever child view the toolbar holds first.
        toolbar.children.first().requestAccessibilityFocus(unchecked = true)
    }

    fun setToolbarTitle(titleResId: Int, subtitleResId: Int? = null) {
        toolbar.setTitle(titleResId)
        // The resolved title string is formatted into the back button's description template.
        toolbar.navigationContentDescription = getString(R.string.touch_settings_tipping_activity_back_content_desc, getString(titleResId))
        // Passing no subtitle clears any subtitle set earlier.
        if (subtitleResId != null) {
            toolbar.setSubtitle(subtitleResId)
        } else {
            toolbar.subtitle = null
        }
    }
}
