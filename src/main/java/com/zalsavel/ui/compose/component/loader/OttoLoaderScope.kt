/*
 * Provides a scope object whose Label composable draws loader captions as centered text in the
 * theme's secondary regular style.
 */
package com.zalsavel.ui.compose.component.loader

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.zalsavel.ui.compose.OttoTheme

/**
 * The scope marker stops members of an outer receiver with the same marker from being called
 * implicitly inside nested lambdas.
 */
@LayoutScopeMarker
object OttoLoaderScope {
  @Composable
  fun Label(
    text: String,
    modifier: Modifier = Modifier,
  ) {
    Text(
      text = text,
      modifier = modifier,
      textAlign = TextAlign.Center,
      style = OttoTheme.typography.regularSecondary,
    )
  }
}
