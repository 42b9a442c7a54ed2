/*
 * Holds one-off colors outside the themed token sets, as fixed ARGB literals or palette aliases
 * that do not change with theme.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

internal object OttoColorPaletteExceptions {

    val navigation_menu_unselected_item = Color(0xFF949BB1)
    val user_header_background = OttoColorPalette.magnetic90
    /**
     * Alpha 0x56 (86 of 255) makes this black about a third opaque.
     */
    val light_status_bar = Color(0x56000000)
    val shadowError = Color(0xFFFAC8C0)
    val shadowInfo = Color(0xFFBDCDF0)

    // navigation-block
    val navigationHeaderBackground = Color(0xFF001435)
    val navigationHeaderSubText = OttoColorPalette.primaryBlue200
    val navigationMenuIconAction = OttoColorPalette.primaryBlue200
    /**
     * Alpha 0x80 gives half-opaque white, the same value as the default menu text.
     */
    val navigationMenuIconDefault = Color(0x80FFFFFF)
    val navigationMenuTextAction = OttoColorPalette.greysWhite
    val navigationMenuTextDefault = Color(0x80FFFFFF)
    val navigationMenuDivider = Color(0xFF545D68)
    val navigationMenuBackground= OttoColorPalette.primaryBlue600

    //base
    val baseOutlinePaypal = OttoColorPalette.baseOutline
}
