/*
 * Holds the two fixed icon color sets, light and dark, that fill every semantic role of
 * OttoIconColors with an entry from OttoColorPalette; the file-level JvmName gives Java callers
 * the class name OttoIconColorsKt.
 */
@file:JvmName("OttoIconColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In this light set each Large/Small pair shares one palette entry, so picking either size gives
 * the same color, and all three inverted roles are greysWhite.
 */
@Suppress("MagicNumber")
val LightOttoIconColors: OttoIconColors =
    OttoIconColors(
        default = OttoColorPalette.greys600,
        secondary = OttoColorPalette.greys500,
        action = OttoColorPalette.primaryBlue500,
        disabled = OttoColorPalette.greys400,
        highlight = OttoColorPalette.primaryBlue500,
        info = OttoColorPalette.primaryBlue600,
        inverted = OttoColorPalette.greysWhite,
        successLarge = OttoColorPalette.success600,
        successSmall = OttoColorPalette.success600,
        successInverted = OttoColorPalette.greysWhite,
        warningLarge = OttoColorPalette.greys600,
        warningSmall = OttoColorPalette.greys600,
        errorLarge = OttoColorPalette.error600,
        errorSmall = OttoColorPalette.error600,
        errorInverted = OttoColorPalette.greysWhite,
    )

/**
 * The dark set moves blue, success and error to lower palette steps, for example error600 becomes
 * error400, and uses surfaceDark500 for every inverted role.
 */
@Suppress("MagicNumber")
val DarkOttoIconColors: OttoIconColors =
    OttoIconColors(
        default = OttoColorPalette.greysWhite,
        secondary = OttoColorPalette.surfaceDark100,
        action = OttoColorPalette.primaryBlue300,
        disabled = OttoColorPalette.greys500,
        highlight = OttoColorPalette.primaryBlue300,
        info = OttoColorPalette.primaryBlue400,
        inverted = OttoColorPalette.surfaceDark500,
        successLarge = OttoColorPalette.success400,
        successSmall = OttoColorPalette.success400,
        successInverted = OttoColorPalette.surfaceDark500,
        warningLarge = OttoColorPalette.warning600,
        warningSmall = OttoColorPalette.warning600,
        errorLarge = OttoColorPalette.error400,
        errorSmall = OttoColorPalette.error400,
        errorInverted = OttoColorPalette.surfaceDark500,
    )
