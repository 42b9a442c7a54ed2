/*
 * Bundles one theme's text styles: a Material Typography plus named custom styles for titles, body
 * sizes and numbers.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle

/**
 * Only materialDefaultTypography can be reassigned after construction; equals, hashCode and copy
 * cover all eighteen properties.
 */
data class OttoThemeTypography(
    var materialDefaultTypography: Typography,
    val huge: TextStyle,
    val title1: TextStyle,
    val title2: TextStyle,
    val large: TextStyle,
    val largeBold: TextStyle,
    val largeSecondaryBold: TextStyle,
    val regular: TextStyle,
    val regularBold: TextStyle,
    val regularSecondary: TextStyle,
    val small: TextStyle,
    val smallBold: TextStyle,
    val smallSecondary: TextStyle,
    val mini: TextStyle,
    val numbersSmall: TextStyle,
    val numbersRegular: TextStyle,
    val numbersLarge: TextStyle,
    val amountNumber: TextStyle,
)
