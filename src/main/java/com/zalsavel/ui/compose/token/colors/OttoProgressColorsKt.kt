/*
 * Defines the light and dark progress color sets, each taken from OttoColorPalette.
 */
@file:JvmName("OttoProgressColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set the inverted track uses primaryBlue500, while the indicator uses
 * primaryBlue400.
 */
val LightOttoProgressColors = OttoProgressColors(
    track = OttoColorPalette.neutrals300,
    trackInverted = OttoColorPalette.primaryBlue500,
    indicator = OttoColorPalette.primaryBlue400,
    indicatorInverted = OttoColorPalette.primaryBlue300,
)

/**
 * The dark set swaps the light set's indicator blues: primaryBlue300 for the normal indicator and
 * primaryBlue400 for the inverted one.
 */
val DarkOttoProgressColors = OttoProgressColors(
    track = OttoColorPalette.surfaceDark300,
    trackInverted = OttoColorPalette.surfaceDark100,
    indicator = OttoColorPalette.primaryBlue300,
    indicatorInverted = OttoColorPalette.primaryBlue400,
)
