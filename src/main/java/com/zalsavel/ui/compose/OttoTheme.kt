/*
 * Exposes the tokens installed by the OttoTheme composable as read-only properties, each read from
 * a composition local, so callers must sit inside composition under an OttoTheme call to see
 * provided values.
 */
package com.zalsavel.ui.compose

import androidx.compose.runtime.Composable
import com.zalsavel.ui.compose.token.colors.OttoThemeColors
import com.zalsavel.ui.compose.token.dimensions.OttoThemeDimensions
import com.zalsavel.ui.compose.token.shape.OttoThemeShapes
import com.zalsavel.ui.compose.token.typographies.OttoThemeTypography

object OttoTheme {

    val colors: OttoThemeColors
        @Composable
        get() = LocalColors.current

    /**
     * Unlike the other three properties, typography has no fallback, so reading it with no
     * OttoTheme ancestor throws.
     */
    val typography: OttoThemeTypography
        @Composable
        get() = LocalTypographies.current

    val shapes: OttoThemeShapes
        @Composable
        get() = LocalShapes.current

    val dimensions: OttoThemeDimensions
        @Composable
        get() = LocalDimensions.current
}
