/*
 * Supplies design tokens to a subtree: OttoTheme picks light or dark colors, builds typography
 * from them, provides all four token sets through composition locals, then wraps the content in
 * MaterialTheme mapped from those tokens. Colors, shapes and dimensions fall back to fixed
 * defaults when nothing is provided, while typography has none.
 */
package com.zalsavel.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.zalsavel.ui.compose.token.colors.OttoThemeColors
import com.zalsavel.ui.compose.token.colors.darkOttoThemeColors
import com.zalsavel.ui.compose.token.colors.lightOttoThemeColors
import com.zalsavel.ui.compose.token.dimensions.OttoThemeDimensions
import com.zalsavel.ui.compose.token.dimensions.OttoThemeDimension
import com.zalsavel.ui.compose.token.shape.OttoThemeShapes
import com.zalsavel.ui.compose.token.shape.OttoThemeShape
import com.zalsavel.ui.compose.token.typographies.OttoThemeTypography
import com.zalsavel.ui.compose.token.typographies.rememberOttoThemeTypography
import com.zalsavel.ui.compose.util.rememberIsTablet

/**
 * A static local recomposes the whole provided subtree when its value changes; the light set is
 * the fallback for reads outside OttoTheme.
 */
internal val LocalColors: ProvidableCompositionLocal<OttoThemeColors> = staticCompositionLocalOf { lightOttoThemeColors }

internal val LocalShapes: ProvidableCompositionLocal<OttoThemeShapes> = staticCompositionLocalOf { OttoThemeShape }

/**
 * A non-static local recomposes only the composables that read it, and the error default makes a
 * missing provider fail at read time.
 */
internal val LocalTypographies = compositionLocalOf<OttoThemeTypography> {
    error("No value provided for LocalTypographies")
}

internal val LocalDimensions: ProvidableCompositionLocal<OttoThemeDimensions> = staticCompositionLocalOf { OttoThemeDimension }

@Composable
fun OttoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Keyed on darkTheme, so the color set is chosen again only when the flag changes.
    val colors = remember(darkTheme) {
        if (darkTheme) darkOttoThemeColors else lightOttoThemeColors
    }

    // Typography takes the chosen colors, so it tracks the light or dark switch.
    val typography = rememberOttoThemeTypography(colors)
    // Shapes and dimensions are fixed objects, so an unkeyed remember keeps the same instance
    // across recompositions.
    val shapes = remember { OttoThemeShape }
    val dimensions = remember { OttoThemeDimension }

    CompositionLocalProvider(
        LocalColors provides colors,
        LocalTypographies provides typography,
        LocalShapes provides shapes,
        LocalDimensions provides dimensions
    ) {
        // Tablets use the elevated background for the Material background and surface
        val backgroundColor = if (rememberIsTablet()) {
            colors.backgroundColors.defaultElevated
        } else {
            colors.backgroundColors.default
        }
        // The Material colors come from the token set with background and surface both replaced,
        // so on a tablet both become defaultElevated.
        MaterialTheme(
            colors = colors.materialDefaultColors.copy(
                background = backgroundColor,
                surface = backgroundColor
            ),
            typography = typography.materialDefaultTypography,
            shapes = shapes.materialDefaultShapes,
            content = content
        )
    }
}
