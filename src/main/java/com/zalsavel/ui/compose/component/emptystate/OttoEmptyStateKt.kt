package com.zalsavel.ui.compose.component.emptystate

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.component.emptystate.OttoEmptyStateImageSizes.DEFAULT

/**
 * EmptyState composable.
 *
 * This is the core composable and it is using the [OttoEmptyStateScope] for the implementation.
 * In case there's a need to alter the implementation of the composable, this can be done by using the different
 * composables from the [OttoEmptyStateScope]. Each one of them has a representation to a section on the top level
 * parameters.
 *
 * @param modifier Modifier to be applied to the EmptyState.
 * @param contentDescription Content description that overrides the semantics of the scope so
 * screen readers read the empty state as a whole.
 * @param animatedVectorDrawableRes An optional animated vector drawable resource for the image.
 * @param imagePainter to support static images.
 * @param imageColorTint An optional color tint for the image
 * @param imageSize The image size; [OttoEmptyStateImageSizes.DEFAULT] is used when it is null.
 * @param imageContentDescription The content description for screen readers.
 * @param titleText The text to be displayed as the title.
 * @param subTitleText The text to be displayed as the subtitle.
 * @param ctaText If it is set, the CTA will appear and the value will be the text of the button.
 * @param ctaOnClick This will be triggered when the CTA is pressed.
 * @param ctaContentDescription The content description for screen readers.
 */
@Composable
fun OttoEmptyState(
        modifier: Modifier = Modifier,
        contentDescription: String? = null,
        @DrawableRes animatedVectorDrawableRes: Int? = null,
        imagePainter: Painter? = null,
        imageColorTint: Color? = null,
        imageSize: OttoEmptyStateImageSizes? = null,
        imageContentDescription: String? = null,
        titleText: String? = null,
        subTitleText: String? = null,
        ctaText: String? = null,
        ctaOnClick: (() -> Unit)? = null,
        ctaContentDescription: String? = null
) {
    val scopeModifier = if (contentDescription != null) {
        // The lambda is remembered per description so the same instance is passed to semantics on
        // every recomposition until contentDescription changes; with no description the caller's
        // modifier is used unchanged.
        val properties: SemanticsPropertyReceiver.() -> Unit = remember(contentDescription) {
            { this.contentDescription = contentDescription }
        }
        modifier.semantics(properties = properties)
    } else {
        modifier
    }

    Column(
            modifier = scopeModifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Image, title, subtitle and CTA composables are members of OttoEmptyStateScope, so they
        // are only reachable inside this block.
        with(OttoEmptyStateScope) {

            // Static and animated images are independent: if both are given, both are drawn,
            // static first, with the same size and content description.
            imagePainter?.let {
                StaticImage(
                    painter = it,
                    size = imageSize ?: DEFAULT,
                    contentDescription = imageContentDescription,
                    colorTint = imageColorTint
                )
            }

            // The color tint applies only to the static image; the animated image never receives
            // it.
            animatedVectorDrawableRes?.let {
                AnimatedImage(
                    animatedVectorDrawableRes = it,
                    size = imageSize ?: DEFAULT,
                    contentDescription = imageContentDescription
                )
            }

            // An empty title is treated like null, so no Title and no top padding are emitted.
            if (!titleText.isNullOrEmpty()) {
                // With no image above, the title needs only grid1x of top spacing; after an image
                // it gets grid4x to separate it from the picture.
                val titleModifier = if (imagePainter == null && animatedVectorDrawableRes == null) {
                    Modifier.padding(top = OttoTheme.dimensions.grid1x)
                } else {
                    Modifier.padding(top = OttoTheme.dimensions.grid4x)
                }
                Title(
                    text = titleText,
                    modifier = titleModifier
                )
            }

            if (!subTitleText.isNullOrEmpty()) {
                SubTitle(text = subTitleText)
            }

            // The button appears only when ctaText is non-empty; a ctaOnClick without text is
            // ignored, and text without ctaOnClick gives a button that does nothing.
            if (!ctaText.isNullOrEmpty()) {
                CTAButton(
                    text = ctaText,
                    onClick = ctaOnClick ?: {},
                    contentDescription = ctaContentDescription
                )
            }
        }
    }
}

@Preview(
        name = "Empty state real components preview",
        showSystemUi = true
)
@Composable
fun ComposeComponentsEmptyStatePageContent() {
    OttoTheme {
        // Takes the third sample, which must have imagePainterRes set, otherwise the !! below
        // throws while rendering the preview.
        val state = getSampleOttoEmptyStateViewState(LocalContext.current)[2]
        OttoEmptyState(
                animatedVectorDrawableRes = state.animatedVectorDrawableRes,
                imagePainter = painterResource(state.imagePainterRes!!),
                imageSize = state.imageSize,
                imageContentDescription = state.imageContentDescription,
                titleText = state.titleText,
                subTitleText = state.subTitleText,
                ctaText = state.ctaText,
                ctaOnClick = state.ctaOnClick,
                ctaContentDescription = state.ctaContentDescription
        )
    }
}

@Preview(
        name = "EmptyState preview",
        showSystemUi = true
)
@Composable
fun OttoEmptyStatePreview(
        @PreviewParameter(OttoEmptyStateSampleDataProvider::class) viewState: OttoEmptyStateViewState
) {
    OttoTheme {
        // The scrolling Box keeps tall sample content reachable in the preview while centering
        // short content on screen.
        Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center
        ) {
            OttoEmptyState(
                    modifier = Modifier,
                    animatedVectorDrawableRes = viewState.animatedVectorDrawableRes,
                    imagePainter = viewState.imagePainterRes?.let { painterResource(id = it) },
                    imageColorTint = viewState.imageColorTint,
                    imageSize = viewState.imageSize,
                    imageContentDescription = viewState.imageContentDescription,
                    titleText = viewState.titleText,
                    subTitleText = viewState.subTitleText,
                    ctaText = viewState.ctaText,
                    ctaOnClick = viewState.ctaOnClick,
                    ctaContentDescription = viewState.ctaContentDescription
            )
        }
    }
}
