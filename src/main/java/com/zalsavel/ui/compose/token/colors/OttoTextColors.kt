/*
 * Names the text colors a theme supplies: default, secondary, status tones, action, highlight,
 * inverted, disabled and placeholder.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoTextColors(
    val default: Color,
    val secondary: Color,
    val highlight: Color,
    val action: Color,
    val info: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val inverted: Color,
    val disabled: Color,
    val placeholder: Color
)
