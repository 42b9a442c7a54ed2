package com.zalsavel.ui.compose.token.colors

import androidx.compose.material.darkColors
import androidx.compose.material.lightColors

/** The light theme: every light colour group, and Material colours drawn from the same palette. */
val lightOttoThemeColors = OttoThemeColors(
    materialDefaultColors = lightColors(
        primary = OttoColorPalette.primaryBlue500,
        onPrimary = OttoColorPalette.greysWhite,
        error = OttoColorPalette.error600,
    ),
    brandColors = LightOttoBrandColors,
    textColors = LightOttoTextColors,
    backgroundColors = LightOttoBackgroundColors,
    borderColors = LightOttoBorderColors,
    iconColors = LightOttoIconColors,
    actionColors = LightOttoActionColors,
    notificationBadgeColors = LightOttoNotificationBadgeColors,
    illustrationColors = LightOttoIllustrationColors,
    progressColors = LightOttoProgressColors,
    selectorColors = LightOttoSelectorColors,
    badgeColors = LightOttoBadgeColors,
    listColors = LightOttoListColors,
)

/** The dark theme, built the same way from the dark colour groups. */
val darkOttoThemeColors = OttoThemeColors(
    materialDefaultColors = darkColors(
        primary = OttoColorPalette.primaryBlue300,
        onPrimary = OttoColorPalette.greys700,
        error = OttoColorPalette.error300,
    ),
    brandColors = DarkOttoBrandColors,
    textColors = DarkOttoTextColors,
    backgroundColors = DarkOttoBackgroundColors,
    borderColors = DarkOttoBorderColors,
    iconColors = DarkOttoIconColors,
    actionColors = DarkOttoActionColors,
    notificationBadgeColors = DarkOttoNotificationBadgeColors,
    illustrationColors = DarkOttoIllustrationColors,
    progressColors = DarkOttoProgressColors,
    selectorColors = DarkOttoSelectorColors,
    badgeColors = DarkOttoBadgeColors,
    listColors = DarkOttoListColors,
)
