/*
 * Builds the parts of an empty-state screen: an image that is either a static painter or an
 * animated vector drawable, a centred title, a width-capped subtitle and a compact secondary
 * call-to-action button. Each part applies its own theme spacing and typography, so callers only
 * arrange them in order. As a LayoutScopeMarker, the object keeps these builders from being called
 * implicitly from a nested scope under another marker.
 */
package com.zalsavel.ui.compose.component.emptystate

import androidx.annotation.RawRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.component.button.OttoButton
import com.zalsavel.ui.compose.component.button.OttoButtonStyles
import com.zalsavel.ui.compose.component.button.OttoButtonTypes
import com.zalsavel.ui.compose.util.AnimatedVectorDrawable
import com.zalsavel.ui.compose.util.rememberIsTablet

@LayoutScopeMarker
object OttoEmptyStateScope {
  @Composable
  fun StaticImage(
    painter: Painter,
    size: OttoEmptyStateImageSizes,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    colorTint: Color? = OttoTheme.colors.iconColors.secondary
  ) {
    // A null colorTint draws the painter in its own colours. DEFAULT leaves the caller's modifier
    // untouched, so the image keeps its intrinsic size; any other value forces both dimensions to
    // size.size.
    Image(
      painter = painter,
      colorFilter = colorTint?.let { ColorFilter.tint(colorTint) },
      contentDescription = contentDescription,
      modifier = if (size == OttoEmptyStateImageSizes.DEFAULT) modifier else modifier.size(size.size)
    )
  }

  @Composable
  fun AnimatedImage(
    @RawRes animatedVectorDrawableRes: Int,
    size: OttoEmptyStateImageSizes,
    contentDescription: String?,
    modifier: Modifier = Modifier
  ) {
    // Uses the same DEFAULT-means-intrinsic rule as StaticImage, but offers no tint.
    AnimatedVectorDrawable(
      modifier = if (size == OttoEmptyStateImageSizes.DEFAULT) modifier else modifier.size(size.size),
      animatedVectorDrawableRes = animatedVectorDrawableRes,
      contentDescription = contentDescription,
    )
  }

  @Composable
  fun Title(
    text: String,
    modifier: Modifier = Modifier
  ) {
    // Horizontal padding from the grid keeps long centred titles off the screen edges.
    Text(
      text = text,
      modifier = modifier.padding(horizontal = OttoTheme.dimensions.grid4x),
      textAlign = TextAlign.Center,
      style = OttoTheme.typography.largeSecondaryBold
    )
  }

  @Composable
  fun SubTitle(
    text: String,
    modifier: Modifier = Modifier
  ) {
    // Modifier order matters here: the outer horizontal padding sits outside the width cap, so a
    // tablet subtitle can take up to 400dp plus twice grid4x in total. The top padding sits inside
    // the cap and sets the gap below the title.
    Text(
      text = text,
      modifier = modifier
        .padding(horizontal = OttoTheme.dimensions.grid4x)
        // Limit the text width on tablets only
        .widthIn(max = if (rememberIsTablet()) 400.dp else Dp.Unspecified)
        .padding(top = OttoTheme.dimensions.grid1x),
      textAlign = TextAlign.Center,
      style = OttoTheme.typography.regularSecondary
    )
  }

  @Composable
  fun CTAButton(
    text: String,
    onClick: () -> Unit,
    contentDescription: String?,
    modifier: Modifier = Modifier
  ) {
    // The top padding of grid4x separates the button from the text above it. contentDescription
    // goes to the button, not to its inner Text.
    OttoButton(
      onClick = onClick,
      modifier = modifier.padding(top = OttoTheme.dimensions.grid4x),
      types = OttoButtonTypes.COMPACT,
      styles = OttoButtonStyles.SECONDARY,
      contentDescription = contentDescription
    ) {
      Text(text = text)
    }
  }
}
