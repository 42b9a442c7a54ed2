/*
 * Builds the default shape bundle and a composable that switches between light and dark theme with
 * a button. A click flips a remembered flag, and Crossfade then animates from the old theme
 * content to the new one. Inside that content the button reads its shape and colours from
 * OttoTheme, so both change with the theme.
 */
package com.zalsavel.ui.compose.token.shape

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Shapes
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zalsavel.ui.compose.OttoTheme

/**
 * Material shapes stay at library defaults; the corner-radius field holds the singleton object
 * itself.
 */
val OttoThemeShape = OttoThemeShapes(
    materialDefaultShapes = Shapes(),
    cornerRadiusShapes = OttoCornerRadiusShapes
)

@Composable
internal fun OttoColorsPreview() {
    // Kept above Crossfade so a single flag drives both the outgoing and incoming content.
    var isDark by remember { mutableStateOf(false) }
    Crossfade(targetState = isDark) { dark ->
        OttoTheme(dark) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Button(
                    onClick = { isDark = !isDark },
                    shape = OttoTheme.shapes.cornerRadiusShapes.small,
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = OttoTheme.colors.brandColors.mint,
                        contentColor = OttoTheme.colors.brandColors.lilac
                    ),
                    content = { Text(text = "Toggle Theme") }
                )
            }
        }
    }
}
