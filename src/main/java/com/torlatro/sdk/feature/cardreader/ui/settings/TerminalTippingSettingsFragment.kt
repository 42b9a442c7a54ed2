/*
 * Hosts the touch terminal's tipping settings layout and lets its inner screens set the toolbar
 * title and move accessibility focus back to the toolbar.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.ui.R

/** The touch terminal's tipping settings, whose screens set its title. */
internal class TerminalTippingSettingsFragment : Fragment() {

    /**
     * Set only in onCreateView, so setTitle and resetAccessibilityFocus throw
     * UninitializedPropertyAccessException if either is called before the view is created.
     */
    private lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_terminal_tipping_settings, container, false).also {
            toolbar = it.findViewById(R.id.tipping_settings_toolbar)
        }

    fun setTitle(@StringRes titleResId: Int) = toolbar.setTitle(titleResId)

    fun resetAccessibilityFocus() {
        // Focuses the toolbar's first child view; a toolbar with no children leaves focus where it
        // is.
        toolbar.children.firstOrNull()?.requestAccessibilityFocus(unchecked = true)
    }
}
