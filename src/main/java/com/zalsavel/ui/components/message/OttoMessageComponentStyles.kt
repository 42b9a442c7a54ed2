/*
 * Lists the message styles, each pairing its msg_style integer with a background drawable, an icon
 * colour resource and a default leading icon. OttoMessageComponentAttr resolves the XML integer
 * through findByValue and falls back to defaultLeadingIcon when no icon is given.
 */
package com.zalsavel.ui.components.message

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import com.torlatro.internallibgenerator.R

enum class OttoMessageComponentStyles(
    @IdRes val value: Int,
    @DrawableRes val background: Int,
    @ColorRes val iconColor: Int,
    @DrawableRes val defaultLeadingIcon: Int,
) {
    DEFAULT(0,
        R.drawable.background_corner_radius_medium_default,
        R.color.iconDefault,
        R.drawable.otto_icon_circles_info_filled_m),
    INFO(1,
        R.drawable.background_corner_radius_medium_info,
        R.color.iconInfo,
        R.drawable.otto_icon_circles_info_filled_m),
    SUCCESS(2,
        R.drawable.background_corner_radius_medium_success,
        R.color.iconSuccessSmall,
        R.drawable.otto_icon_circles_circle_tick_filled_m),
    WARNING(3,
        R.drawable.background_corner_radius_medium_warning,
        R.color.iconWarningSmall,
        R.drawable.otto_icon_circles_warning_filled_m),
    ERROR(4,
        R.drawable.background_corner_radius_medium_error,
        R.color.iconErrorSmall,
        R.drawable.otto_icon_symbols_error_filled_m)
    ;

    companion object {
        fun findByValue(@IdRes value: Int): OttoMessageComponentStyles {
            // Searches linearly by value. Any unmatched integer, for example 7, falls back to
            // DEFAULT rather than failing.
            return values().firstOrNull { it.value == value } ?: DEFAULT
        }
    }
}
