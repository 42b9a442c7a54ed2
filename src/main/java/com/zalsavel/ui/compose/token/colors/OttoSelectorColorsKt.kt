/*
 * Provides the light and dark selector color sets, which map every selector state to an
 * OttoColorPalette entry.
 */
@file:JvmName("OttoSelectorColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set, errorDefault and errorPressed share error600, errorHover uses error400, and
 * disabled reuses idleDefault's greys300.
 */
val LightOttoSelectorColors = OttoSelectorColors(
    idleDefault = OttoColorPalette.greys300,
    idleHover = OttoColorPalette.greys400,
    selectedDefault = OttoColorPalette.primaryBlue400,
    selectedHover = OttoColorPalette.primaryBlue500,
    selectedPressed = OttoColorPalette.primaryBlue600,
    unSelectedDefault = OttoColorPalette.greys400,
    unSelectedHover = OttoColorPalette.greys500,
    disabled = OttoColorPalette.greys300,
    errorDefault = OttoColorPalette.error600,
    errorHover = OttoColorPalette.error400,
    errorPressed = OttoColorPalette.error600,
)

/**
 * In the dark set, selectedHover and selectedPressed both use primaryBlue400, the error colors
 * reverse to error400 default with error600 hover and pressed, and disabled is greys500.
 */
val DarkOttoSelectorColors = OttoSelectorColors(
    idleDefault = OttoColorPalette.greys300,
    idleHover = OttoColorPalette.greys400,
    selectedDefault = OttoColorPalette.primaryBlue300,
    selectedHover = OttoColorPalette.primaryBlue400,
    selectedPressed = OttoColorPalette.primaryBlue400,
    unSelectedDefault = OttoColorPalette.surfaceDark200,
    unSelectedHover = OttoColorPalette.greys500,
    disabled = OttoColorPalette.greys500,
    errorDefault = OttoColorPalette.error400,
    errorHover = OttoColorPalette.error600,
    errorPressed = OttoColorPalette.error600,
)
