/*
 * Both badge palettes, light and dark, use one menu color.
 */
package com.zalsavel.ui.compose.token.colors

internal val LightOttoBadgeColors = OttoBadgeColors(
    menu = OttoColorPalette.badgeMenuBridge
)

internal val DarkOttoBadgeColors = OttoBadgeColors(
    menu = OttoColorPalette.badgeMenuBridge
)
