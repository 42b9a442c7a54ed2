/*
 * Three button size presets, each pairing a minimum height in dp with a text size and line height
 * in sp.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

enum class OttoButtonTypes(
    val minHeight: Dp,
    val textSize: TextUnit,
    val lineHeight: TextUnit
) {
    DEFAULT(minHeight = 56.dp, textSize = 20.sp, lineHeight = 24.sp),
    SMALL(minHeight = 48.dp, textSize = 17.sp, lineHeight = 24.sp),
    /**
     * Only COMPACT uses a 20sp line height.
     */
    COMPACT(minHeight = 40.dp, textSize = 14.sp, lineHeight = 20.sp)
}
