/*
 * Groups twelve named background colors into one immutable value, so a theme can supply a single
 * set that can be compared or copied as a data class.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoBackgroundColors(
    val default: Color,
    val groupedPrimary: Color,
    val groupedSecondary: Color,
    val placeholder: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val highlight: Color,
    val info: Color,
    val inverted: Color,
    val defaultElevated: Color,
    val inputDisabled: Color,
)
