/*
 * Creates one shared OttoThemeDimensions instance and a preview. The JvmName annotation fixes the
 * Java class name that holds these top-level declarations.
 */
@file:JvmName("OttoThemeDimensionsKt")

package com.zalsavel.ui.compose.token.dimensions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.zalsavel.ui.compose.OttoTheme

internal val OttoThemeDimension = OttoThemeDimensions()

@Preview
@Composable
internal fun OttoDimensionPreview() {
  OttoTheme {
    // The preview shows a full-width bar in the warning background color with a centered label,
    // whose height is the theme's grid2x dimension.
    Box(Modifier.fillMaxWidth().height(OttoTheme.dimensions.grid2x).background(OttoTheme.colors.backgroundColors.warning)) {
      Text("Grid 2x", Modifier.align(Alignment.Center), style = OttoTheme.typography.regular)
    }
  }
}
