/*
 * Converts pixels to dp and dp to pixels with the current LocalDensity, so each helper must be
 * called during composition; the pxToDp overloads return the bare dp number as a Float, not a Dp.
 */
package com.zalsavel.ui.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable
internal fun pxToDp(px: Int): Float {
    with(LocalDensity.current) { return px.toDp().value }
}

@Composable
internal fun pxToDp(px: Float): Float {
    with(LocalDensity.current) { return px.toDp().value }
}

@Composable
internal fun pxToDp(px: Double): Float {
    // Double input is narrowed to Float before converting.
    with(LocalDensity.current) { return px.toFloat().toDp().value }
}

@Composable
internal fun dpToPx(dp: Dp): Float {
    with(LocalDensity.current) { return dp.toPx() }
}
