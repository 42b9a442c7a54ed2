/*
 * Pairs a notification badge's background color with its text color.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
data class OttoNotificationBadgeColors(
    val background: Color,
    val text: Color,
)
