/*
 * Holds selector colors by state: idle and unselected have default and hover, selected and error
 * add pressed, and disabled has one color.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

data class OttoSelectorColors(
    val idleDefault: Color,
    val idleHover: Color,
    val selectedDefault: Color,
    val selectedHover: Color,
    val selectedPressed: Color,
    val unSelectedDefault: Color,
    val unSelectedHover: Color,
    val disabled: Color,
    val errorDefault: Color,
    val errorHover: Color,
    val errorPressed: Color
)
