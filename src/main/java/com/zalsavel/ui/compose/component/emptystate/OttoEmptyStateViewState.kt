package com.zalsavel.ui.compose.component.emptystate

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** View state for [OttoEmptyState] **/
data class OttoEmptyStateViewState(
  @DrawableRes val animatedVectorDrawableRes: Int? = null,
  @DrawableRes val imagePainterRes: Int? = null,
  val imageColorTint: Color? = null,
  val imageSize: OttoEmptyStateImageSizes = OttoEmptyStateImageSizes.DEFAULT,
  val imageContentDescription: String? = null,
  val titleText: String? = null,
  val subTitleText: String? = null,
  val ctaText: String? = null,
  val ctaOnClick: (() -> Unit)? = null,
  val ctaContentDescription: String? = null
)
