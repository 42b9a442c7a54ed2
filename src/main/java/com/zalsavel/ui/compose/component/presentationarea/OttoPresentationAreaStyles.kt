/*
 * Maps each presentation area style to a background color read from the theme. The styles are
 * singleton objects under a sealed interface, so a when over them can be exhaustive without an
 * else branch.
 */
package com.zalsavel.ui.compose.component.presentationarea

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zalsavel.ui.compose.OttoTheme

/**
 * Styles for Presentation Area
 */
sealed interface OttoPresentationAreaStyles {
  /**
   * Marked composable so implementations can read OttoTheme during composition, which also means
   * it can only be called from composable code.
   */
  @Composable
  fun backgroundColor(): Color

  /**
   * DEFAULT uses the grouped primary background, while every other style uses a status-specific
   * background color.
   */
  object DEFAULT : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.groupedPrimary
  }

  object INFO : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.info
  }

  object SUCCESS : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.success
  }

  object HIGHLIGHT : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.highlight
  }

  object WARNING : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.warning
  }

  object ERROR : OttoPresentationAreaStyles {
    @Composable
    override fun backgroundColor(): Color =
      OttoTheme.colors.backgroundColors.error
  }
}
