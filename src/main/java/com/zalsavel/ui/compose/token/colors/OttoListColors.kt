/*
 * Holds one color per list item state: default, hover, pressed, selected.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
data class OttoListColors(
    val default: Color,
    val hover: Color,
    val pressed: Color,
    val selected: Color,
)
