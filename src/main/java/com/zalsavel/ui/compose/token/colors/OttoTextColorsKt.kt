/*
 * Supplies the light and dark text color sets, both built from OttoColorPalette entries.
 */
@file:JvmName("OttoTextColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set, highlight and action share primaryBlue500, disabled and placeholder share
 * greys500, and warning uses greys600, the same as default.
 */
val LightOttoTextColors = OttoTextColors(
    default = OttoColorPalette.greys600,
    secondary = OttoColorPalette.greys500,
    highlight = OttoColorPalette.primaryBlue500,
    action = OttoColorPalette.primaryBlue500,
    info = OttoColorPalette.primaryBlue600,
    success = OttoColorPalette.success600,
    warning = OttoColorPalette.greys600,
    error = OttoColorPalette.error600,
    inverted = OttoColorPalette.greysWhite,
    disabled = OttoColorPalette.greys500,
    placeholder = OttoColorPalette.greys500,
)

/**
 * In the dark set, default is greysWhite, the light set's inverted color; secondary and
 * placeholder share surfaceDark100, and highlight and action share primaryBlue300.
 */
val DarkOttoTextColors = OttoTextColors(
    default = OttoColorPalette.greysWhite,
    secondary = OttoColorPalette.surfaceDark100,
    highlight = OttoColorPalette.primaryBlue300,
    action = OttoColorPalette.primaryBlue300,
    info = OttoColorPalette.primaryBlue400,
    success = OttoColorPalette.success400,
    warning = OttoColorPalette.warning600,
    error = OttoColorPalette.error300,
    inverted = OttoColorPalette.greys700,
    disabled = OttoColorPalette.greys500,
    placeholder = OttoColorPalette.surfaceDark100,
)
