/*
 * Holds the three colors a button draws with, plus a one-dp border stroke built from the border
 * color.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

data class OttoButtonColors(
    val backgroundColor: Color,
    val borderColor: Color,
    val contentColor: Color,
) {
   val borderStroke = BorderStroke(1.dp, borderColor)
}
