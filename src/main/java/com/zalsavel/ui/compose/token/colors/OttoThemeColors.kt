package com.zalsavel.ui.compose.token.colors

import androidx.compose.material.Colors
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable

/**
 * Groups all the child color types of the theme.
 *
 * @param materialDefaultColors Material Design default colors.
 * @param brandColors Brand colors.
 * @param textColors Text colors.
 * @param backgroundColors Background colors.
 * @param borderColors Border colors.
 * @param iconColors Icon colors.
 * @param actionColors Action colors.
 * @param notificationBadgeColors Notification Badge colors.
 * @param illustrationColors Illustration colors.
 * @param progressColors Progress colors.
 * @param selectorColors Selector colors.
 * @param badgeColors Badge colors.
 * @param listColors List Item colors.
 */
@Immutable
public data class OttoThemeColors public constructor(

    val materialDefaultColors: Colors,

    val brandColors: OttoBrandColors,

    val textColors: OttoTextColors,

    val backgroundColors: OttoBackgroundColors,

    val borderColors: OttoBorderColors,

    val iconColors: OttoIconColors,

    val actionColors: OttoActionColors,

    val notificationBadgeColors: OttoNotificationBadgeColors,

    val illustrationColors: OttoIllustrationColors,

    val progressColors: OttoProgressColors,

    @Stable
    val selectorColors: OttoSelectorColors,

    @Stable
    val badgeColors: OttoBadgeColors,

    val listColors: OttoListColors,

    )
