/*
 * Defines brand palettes for the light and dark themes; both pick the same five palette colors.
 */
package com.zalsavel.ui.compose.token.colors

/** Light theme brand color palette. */
internal val LightOttoBrandColors = OttoBrandColors(
    magnetic = OttoColorPalette.magnetic80,
    salmon = OttoColorPalette.salmon40,
    mint = OttoColorPalette.mint40,
    lilac = OttoColorPalette.lilac50,
    silicon = OttoColorPalette.silicon10
)

/**
 * Each entry matches its light counterpart, so brand colors stay fixed across themes.
 */
internal val DarkOttoBrandColors = OttoBrandColors(
    magnetic = OttoColorPalette.magnetic80,
    salmon = OttoColorPalette.salmon40,
    mint = OttoColorPalette.mint40,
    lilac = OttoColorPalette.lilac50,
    silicon = OttoColorPalette.silicon10
)
