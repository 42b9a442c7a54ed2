package com.zalsavel.ui.compose.component.emptystate

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defines predefined height and width for the image placed in similar sized ottoEmptyStates
 */
enum class OttoEmptyStateImageSizes(val size: Dp) {
    SMALL (84.dp),
    MEDIUM (185.dp),
    LARGE (252.dp),
    /**
     * Carries no fixed size; Dp.Unspecified stands in for a dp value.
     */
    DEFAULT (Dp.Unspecified)
}
