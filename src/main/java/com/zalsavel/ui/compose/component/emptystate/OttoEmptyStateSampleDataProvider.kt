package com.zalsavel.ui.compose.component.emptystate

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.zalsavel.ui.compose.token.colors.OttoColorPalette
import com.torlatro.internallibgenerator.R

/**
 * Supplies the states that a preview annotated with this provider renders, one preview per value.
 * The cases cover an image alone, the image with title, message and button added one at a time, a
 * long message with no image to check wrapping, each image size, an animation in place of a static
 * drawable, a tinted image, and text with no image.
 */
class OttoEmptyStateSampleDataProvider : PreviewParameterProvider<OttoEmptyStateViewState> {
    /**
     * Declared with a getter, so every read builds a new sequence and new state objects. The empty
     * click lambdas only make the button appear; pressing it does nothing.
     */
    override val values: Sequence<OttoEmptyStateViewState>
        get() = sequenceOf(
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                title = "Title",
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                title = "Title",
                message = "Sub Title",
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageColorTint = OttoColorPalette.salmon70,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                title = "Title",
                message = "Sub Title",
                buttonText = "Click",
                buttonClickAction = { },
            ),
            OttoEmptyStateViewState(
                title = "Title",
                message = "Here is a very very very very very very   very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very  very very very very very very very very very very  very very very very very long text",
                buttonText = "Click",
                buttonClickAction = { },
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.MEDIUM,
                title = "Title",
                message = "Sub Title",
                buttonText = "Click",
                buttonClickAction = { },
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageSize = OttoEmptyStateImageSizes.LARGE,
                title = "Title",
                message = "Sub Title",
                buttonText = "Click",
                buttonClickAction = { },
            ),
            OttoEmptyStateViewState(
                imageAnimationId = R.drawable.anim_stamp,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                title = "Title",
                message = "Sub Title",
                buttonText = "Click",
                buttonClickAction = { },
            ),
            OttoEmptyStateViewState(
                imageId = R.drawable.otto_icon_symbols_id_card_l,
                imageColorTint = OttoColorPalette.salmon70,
                imageSize = OttoEmptyStateImageSizes.SMALL,
                title = "Title",
            ),
            OttoEmptyStateViewState(
                title = "Title",
                message = "Sub Title",
            ),
        )
}
