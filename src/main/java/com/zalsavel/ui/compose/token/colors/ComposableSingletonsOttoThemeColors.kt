/*
 * Holds one composable RowScope lambda that draws a fixed text label, created once with the object
 * and then reused by reference.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOttoThemeColors {
    // Content of the theme toggle button
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("Toggle Theme")
    }
}
