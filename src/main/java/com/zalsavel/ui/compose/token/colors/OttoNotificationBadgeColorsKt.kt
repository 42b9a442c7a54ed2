/*
 * Supplies the light and dark badge color sets from palette constants.
 */
@file:JvmName("OttoNotificationBadgeColorsKt")

package com.zalsavel.ui.compose.token.colors

internal val LightOttoNotificationBadgeColors = OttoNotificationBadgeColors(
    background = OttoColorPalette.primaryBlue200,
    text = OttoColorPalette.primaryBlue500
)

/**
 * Uses the same primaryBlue200 background and primaryBlue500 text as the light set.
 */
internal val DarkOttoNotificationBadgeColors = OttoNotificationBadgeColors(
    background = OttoColorPalette.primaryBlue200,
    text = OttoColorPalette.primaryBlue500
)
