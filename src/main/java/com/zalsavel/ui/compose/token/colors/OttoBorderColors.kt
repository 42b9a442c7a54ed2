package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/** Border color tokens. */
data class OttoBorderColors(
    val action: Color,
    val divider: Color,
    val error: Color,
    val form: Color,
    val info: Color,
    val success: Color,
    val warning: Color,
    val disabled: Color,
    val hover: Color,
    val formFocus: Color,
    val focus: Color
)
