/*
 * Holds the outline, fill and shadow colors for each of six illustration color families, so a
 * whole themed set can be passed around and swapped as one value.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * As a data class, two sets holding the same eighteen colors compare equal.
 */
@Stable
data class OttoIllustrationColors(
    val magneticOutline: Color,
    val magneticFill: Color,
    val magneticShadow: Color,
    val lilacOutline: Color,
    val lilacFill: Color,
    val lilacShadow: Color,
    val turmericOutline: Color,
    val turmericFill: Color,
    val turmericShadow: Color,
    val mintOutline: Color,
    val mintFill: Color,
    val mintShadow: Color,
    val salmonOutline: Color,
    val salmonFill: Color,
    val salmonShadow: Color,
    val defaultOutline: Color,
    val defaultFill: Color,
    val defaultShadow: Color,
)
