package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import android.util.TypedValue
import com.torlatro.sdk.feature.cardreader.ui.R

/** Whether the theme is a high contrast one (its contrast_high attribute is true). */
fun Resources.Theme.isHighContrast(): Boolean {
    val value = TypedValue()
    return resolveAttribute(R.attr.contrast_high, value, true) && value.data != 0
}

/** The theme's colour for [attr], or [default] when the theme has none. */
fun obtainColor(theme: Resources.Theme, attr: Int, default: Int): Int =
    theme.obtainStyledAttributes(intArrayOf(attr)).run {
        try {
            getColor(0, default)
        } finally {
            recycle()
        }
    }

/** The theme's dimension for [attr] in pixels, or [default] when the theme has none. */
fun obtainDimension(theme: Resources.Theme, attr: Int, default: Float): Float =
    theme.obtainStyledAttributes(intArrayOf(attr)).run {
        try {
            getDimension(0, default)
        } finally {
            recycle()
        }
    }
