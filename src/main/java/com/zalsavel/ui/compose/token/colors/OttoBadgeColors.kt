package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/** Badge color tokens. */
data class OttoBadgeColors(
    val menu: Color
)
