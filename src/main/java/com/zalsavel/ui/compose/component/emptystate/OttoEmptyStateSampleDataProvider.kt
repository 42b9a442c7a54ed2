/*
 * Supplies a fixed, ordered set of empty-state view states for Compose previews through the
 * PreviewParameterProvider contract, so that one preview function renders once per state. The
 * states grow step by step from an image alone to an image with title, subtitle and
 * call-to-action. They also vary image size, tint, very long subtitle text, an animated drawable
 * in place of a static painter, and states with no image at all. The list helper below reads the
 * same sequence, so its indices follow this order.
 */
package com.zalsavel.ui.compose.component.emptystate

import android.content.Context
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.zalsavel.ui.compose.token.colors.OttoColorPalette
import com.torlatro.internallibgenerator.R

/**
 * Each state leaves unset the fields it does not exercise, so any defaults in
 * OttoEmptyStateViewState decide how those parts render.
 */
class OttoEmptyStateSampleDataProvider : PreviewParameterProvider<OttoEmptyStateViewState> {
    /**
     * A getter, not a stored value, so each read builds fresh state objects and fresh ctaOnClick
     * lambdas. There are ten entries, and their order is the index contract: for example, index 0
     * is the bare SMALL image, index 4 is the long-text state without an image, index 5 is the
     * MEDIUM image and index 7 uses the animated drawable.
     */
    override val values: Sequence<OttoEmptyStateViewState>
        get() = sequenceOf(
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                titleText = "Title",
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                titleText = "Title",
                subTitleText = "Sub Title",
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageColorTint = OttoColorPalette.salmon70,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                titleText = "Title",
                subTitleText = "Sub Title",
                ctaText = "Click",
                ctaOnClick = { },
            ),
            OttoEmptyStateViewState(
                titleText = "Title",
                subTitleText = "Here is a very very very very very very   very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very very very very very very  very very very very very long text",
                ctaText = "Click",
                ctaOnClick = { },
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.MEDIUM,
                titleText = "Title",
                subTitleText = "Sub Title",
                ctaText = "Click",
                ctaOnClick = { },
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.LARGE,
                titleText = "Title",
                subTitleText = "Sub Title",
                ctaText = "Click",
                ctaOnClick = { },
            ),
            OttoEmptyStateViewState(
                animatedVectorDrawableRes = R.drawable.anim_stamp,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                titleText = "Title",
                subTitleText = "Sub Title",
                ctaText = "Click",
                ctaOnClick = { },
            ),
            OttoEmptyStateViewState(
                imagePainterRes = R.drawable.otto_icon_symbols_id_card_l,
                imageColorTint = OttoColorPalette.salmon70,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                titleText = "Title",
            ),
            OttoEmptyStateViewState(
                titleText = "Title",
                subTitleText = "Sub Title",
            ),
        )
}

/** The provider's sample states as a list, for previews that pick one by index. */
fun getSampleOttoEmptyStateViewState(context: Context): List<OttoEmptyStateViewState> =
    OttoEmptyStateSampleDataProvider().values.toList()
