/*
 * Gives each button style six Android resource ids: colours for the stroke, background tint,
 * ripple, icon and text, and a dimension for the stroke width. Every style uses the same ripple
 * colour.
 */
package com.zalsavel.ui.components.button

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import com.torlatro.internallibgenerator.R

/**
 * The colours (colour state lists, so disabled and pressed look different) and the stroke of each
 * button style. Order matters: OttoButtonAttr indexes values() by the b_style int.
 */
enum class OttoButtonStyles(
    @ColorRes val strokeColor: Int,
    @ColorRes val backgroundTint: Int,
    @ColorRes val rippleColor: Int,
    @DimenRes val strokeWidth: Int,
    @ColorRes val iconTint: Int,
    @ColorRes val textColor: Int,
) {
    /**
     * The stroke and background share one colour, so the outline merges into the fill; icon and
     * text use the on-primary colour.
     */
    PRIMARY(R.color.otto_button_primary_background, R.color.otto_button_primary_background, R.color.otto_button_ripple,
        R.dimen.button_stroke_width, R.color.otto_button_on_primary, R.color.otto_button_on_primary),
    /**
     * Outlined style with a clear fill, and the action colour on the stroke, icon and text.
     */
    SECONDARY(R.color.otto_button_action, R.color.otto_button_clear, R.color.otto_button_ripple,
        R.dimen.button_stroke_width, R.color.otto_button_action, R.color.otto_button_action),
    DESTRUCTIVE(R.color.otto_button_destructive, R.color.otto_button_clear, R.color.otto_button_ripple,
        R.dimen.button_stroke_width, R.color.otto_button_destructive, R.color.otto_button_destructive),
    /**
     * Follows the PRIMARY pattern, with the destructive background colour as both stroke and fill.
     */
    DESTRUCTIVE_SOLID(R.color.otto_button_destructive_background, R.color.otto_button_destructive_background, R.color.otto_button_ripple,
        R.dimen.button_stroke_width, R.color.otto_button_on_primary, R.color.otto_button_on_primary),
    /**
     * Zero stroke width and clear colours leave only the icon and text visible.
     */
    INLINE(R.color.otto_button_clear, R.color.otto_button_clear, R.color.otto_button_ripple,
        R.dimen.button_stroke_width_none, R.color.otto_button_action, R.color.otto_button_action),
    /**
     * Appending new styles after this one keeps the ordinals of the existing styles unchanged.
     */
    INLINE_DESTRUCTIVE(R.color.otto_button_clear, R.color.otto_button_clear, R.color.otto_button_ripple,
        R.dimen.button_stroke_width_none, R.color.otto_button_destructive, R.color.otto_button_destructive),
}
