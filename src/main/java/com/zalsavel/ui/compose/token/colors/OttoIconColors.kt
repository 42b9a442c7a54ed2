package com.zalsavel.ui.compose.token.colors

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The icon colors are classified into semantic groups.
 * If the Icon within a colored background it shall be large Otto token
 *
 * @property default
 * If the icon has no other color intent it shall be default.
 *
 * @property secondary
 * If an icon is less important it can be assigned the secondary color.
 *
 * @property action
 * For placeholder icons on a standard input.
 *
 * @property disabled
 * If a theme has been assigned to the parent, it's advisable to use disabled icons
 *
 * @property highlight
 * Use highlight for icons that help draw the eyes critical actions and elements to the component
 *
 * @property info
 * Color for info icons.
 *
 * @property inverted
 * If an element requires an invert icon an icons color it shall use this token.
 *
 * @property successLarge
 * If the icon is part of a large component such as a button or category list cell
 *
 * @property successSmall
 * If the icon is part of a smaller component such as an alert that only contains text and an icon,use successSmall.
 *
 * @property successInverted
 * If the Icon from successLarge and successSmall are not contrasting enough to its background color successInverted can be used
 *
 * @property warningLarge
 * If the icon is part of a large component such as a button or category list cell
 *
 * @property warningSmall
 * If a minimal icon is need use warningSmall
 *
 * @property errorLarge
 * If the icon is part of a large component like such as a button or category list cell
 *
 * @property errorSmall
 * If a minimal icon is need use error.Small
 *
 * @property errorInverted
 * If error.Large and error.Small are not contrasting enough towards a colored background, use errorInverted
 */
@Immutable
data class OttoIconColors(
    val default: Color,
    val secondary: Color,
    val action: Color,
    val disabled: Color,
    val highlight: Color,
    val info: Color,
    val inverted: Color,
    val successLarge: Color,
    val successSmall: Color,
    val successInverted: Color,
    val warningLarge: Color,
    val warningSmall: Color,
    val errorLarge: Color,
    val errorSmall: Color,
    val errorInverted: Color,
)
