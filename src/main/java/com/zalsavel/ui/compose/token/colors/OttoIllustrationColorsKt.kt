/*
 * Defines the light and dark instances of the illustration color set, each built only from shared
 * palette constants. The JvmName annotation fixes the class name that Java callers see for these
 * top-level values, and internal keeps them visible only within this module.
 */
@file:JvmName("OttoIllustrationColorsKt")

package com.zalsavel.ui.compose.token.colors

/**
 * In the light set every family shares the same outline (primaryBlue500) and white fill, so only
 * the shadow tells families apart: turmeric uses yellow300, mint success300 and salmon red300,
 * while magnetic, lilac and default all use primaryBlue300.
 */
internal val LightOttoIllustrationColors = OttoIllustrationColors(
    magneticOutline = OttoColorPalette.primaryBlue500,
    magneticFill = OttoColorPalette.greysWhite,
    magneticShadow = OttoColorPalette.primaryBlue300,

    lilacOutline = OttoColorPalette.primaryBlue500,
    lilacFill = OttoColorPalette.greysWhite,
    lilacShadow = OttoColorPalette.primaryBlue300,

    turmericOutline = OttoColorPalette.primaryBlue500,
    turmericFill = OttoColorPalette.greysWhite,
    turmericShadow = OttoColorPalette.yellow300,

    mintOutline = OttoColorPalette.primaryBlue500,
    mintFill = OttoColorPalette.greysWhite,
    mintShadow = OttoColorPalette.success300,

    salmonOutline = OttoColorPalette.primaryBlue500,
    salmonFill = OttoColorPalette.greysWhite,
    salmonShadow = OttoColorPalette.red300,

    defaultOutline = OttoColorPalette.primaryBlue500,
    defaultFill = OttoColorPalette.greysWhite,
    defaultShadow = OttoColorPalette.primaryBlue300,
)

/**
 * In the dark set each family keeps one hue across its three roles in a fixed step pattern of
 * outline 600, fill 100 and shadow 500 (mint, for example, is altGreen600, altGreen100 and
 * altGreen500); magnetic, lilac and default all share the altBlue ramp.
 */
internal val DarkOttoIllustrationColors = OttoIllustrationColors(
    magneticOutline = OttoColorPalette.altBlue600,
    magneticFill = OttoColorPalette.altBlue100,
    magneticShadow = OttoColorPalette.altBlue500,

    lilacOutline = OttoColorPalette.altBlue600,
    lilacFill = OttoColorPalette.altBlue100,
    lilacShadow = OttoColorPalette.altBlue500,

    turmericOutline = OttoColorPalette.altGold600,
    turmericFill = OttoColorPalette.altGold100,
    turmericShadow = OttoColorPalette.altGold500,

    mintOutline = OttoColorPalette.altGreen600,
    mintFill = OttoColorPalette.altGreen100,
    mintShadow = OttoColorPalette.altGreen500,

    salmonOutline = OttoColorPalette.altRed600,
    salmonFill = OttoColorPalette.altRed100,
    salmonShadow = OttoColorPalette.altRed500,

    defaultOutline = OttoColorPalette.altBlue600,
    defaultFill = OttoColorPalette.altBlue100,
    defaultShadow = OttoColorPalette.altBlue500,
)
