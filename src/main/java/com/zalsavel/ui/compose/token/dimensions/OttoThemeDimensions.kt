package com.zalsavel.ui.compose.token.dimensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsavel.ui.compose.util.pxToDp

/**
 * Otto sizes defined in [dp] density independent pixels.
 *
 * @property defaultDividerHeight: The standard height of a divider, one pixel.
 * @property grid1x: Standard otto grid layout size, is equivalent to 8dp.
 * @property grid2x: Standard otto grid layout size, is equivalent to 16dp.
 * @property grid3x: Standard otto grid layout size, is equivalent to 24dp.
 */

data class OttoThemeDimensions(
    // grid depending on spacing
    val grid1x: Dp = 8.dp,
    val grid2x: Dp = 16.dp,
    val grid3x: Dp = 24.dp,
    val grid4x: Dp = 32.dp,
    val grid5x: Dp = 40.dp,
    val grid6x: Dp = 48.dp,
    val grid7x: Dp = 56.dp,
    val grid8x: Dp = 64.dp,
    val grid9x: Dp = 72.dp,
    val grid10x: Dp = 80.dp,
    val grid11x: Dp = 88.dp,
    val grid12x: Dp = 96.dp,
    val grid13x: Dp = 104.dp,
    val grid14x: Dp = 112.dp,
    val grid15x: Dp = 120.dp,
    val grid16x: Dp = 128.dp,
    val grid17x: Dp = 136.dp,
    val grid18x: Dp = 144.dp,
    val grid19x: Dp = 152.dp,
    val grid20x: Dp = 160.dp,
    val grid21x: Dp = 168.dp,
    val grid22x: Dp = 176.dp,
    val grid23x: Dp = 184.dp,
    val grid24x: Dp = 192.dp,

    val grid0p5x: Dp = 4.dp,
    val grid1p5x: Dp = 12.dp,
    val grid2p5x: Dp = 20.dp,
    val grid3p5x: Dp = 28.dp,
    val grid4p5x: Dp = 36.dp,
    val grid6p5x: Dp = 52.dp,

    // Drop shadow elevations
    val dropShadowElevationLevel1: Dp = 2.dp,
    val dropShadowElevationLevel2: Dp = 4.dp,
    val dropShadowElevationLevel3: Dp = 4.5.dp,
    val dropShadowElevationLevel4: Dp = 7.5.dp,

    // Icon sizes
    val iconSizeExtraSmall: Dp = 16.dp,
    val iconSizeSmall: Dp = 20.dp,
    val iconSizeMedium: Dp = 24.dp,
    val iconSizeLarge: Dp = 48.dp,
    val iconSizeExtraLarge: Dp = 96.dp,

    // Stroke width
    val interactiveStrokeWidth: Dp = 0.5.dp,

    // Font sizes
    val fontSizeMedium: TextUnit = 17.sp,
    val fontSizeSmall: TextUnit = 15.sp,
) {
    /**
     * Declared in the body rather than the constructor, so it takes no part in equals, hashCode,
     * copy or toString, and a theme cannot set its own value.
     */
    val defaultDividerHeight: Dp
        /**
         * The value comes from a single pixel rather than a fixed dp, so the divider stays one
         * physical pixel thick whatever the screen density. The composable getter means it can
         * only be read during composition.
         */
        @Composable get() = pxToDp(1).dp
}
