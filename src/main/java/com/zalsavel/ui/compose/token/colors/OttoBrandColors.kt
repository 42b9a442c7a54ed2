package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/** Brand color tokens. */
data class OttoBrandColors(
    val magnetic: Color,
    val salmon: Color,
    val mint: Color,
    val lilac: Color,
    val silicon: Color
)
