/*
 * Parses a color string, returning defaultColor if parsing throws any exception.
 */
package com.valrefen.poi.ui.sdk

import android.graphics.Color

internal fun parseColorOrDefault(colorString: String, defaultColor: Int) =
    try {
        Color.parseColor(colorString)
    } catch (e: Exception) {
        defaultColor
    }
