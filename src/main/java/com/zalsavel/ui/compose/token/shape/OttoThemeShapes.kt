/*
 * Bundles Material's shape set with the fixed corner-radius shapes for theming.
 */
package com.zalsavel.ui.compose.token.shape

import androidx.compose.material.Shapes

data class OttoThemeShapes(
    val materialDefaultShapes: Shapes,
    val cornerRadiusShapes: OttoCornerRadiusShapes,
)
