/*
 * Provides light and dark list color sets from palette constants.
 */
@file:JvmName("OttoListColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * Hover and pressed both use greys200, so the two states look identical.
 */
internal val LightOttoListColors: OttoListColors = OttoListColors(
    default = OttoColorPalette.greysWhite,
    hover = OttoColorPalette.greys200,
    pressed = OttoColorPalette.greys200,
    selected = OttoColorPalette.baseOutline
)

/**
 * Dark mode likewise uses greys600 for both hover and pressed.
 */
internal val DarkOttoListColors: OttoListColors = OttoListColors(
    default = OttoColorPalette.greys700,
    hover = OttoColorPalette.greys600,
    pressed = OttoColorPalette.greys600,
    selected = OttoColorPalette.surfaceDarkOverlay700
)
