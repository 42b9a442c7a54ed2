/*
 * Holds colors for screens that depart from the Otto palette, mostly a navigation menu and header.
 * Some are literal ARGB values and the rest point at entries in OttoColorPalette or
 * PPUIColorPalette, so editing those palettes changes these too.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * Color exceptions to the Otto color palette.
 */
internal object PPUIOttoColorPaletteExceptions {
   val navigation_menu_unselected_item: Color = Color(0xFF949BB1)
   val user_header_background:Color = OttoColorPalette.magnetic90
   val light_status_bar: Color = Color(0x56000000)
   val shadowError: Color = Color(0xFFFAC8C0)
   val shadowInfo: Color = Color(0xFFBDCDF0)
   val navigationHeaderBackground: Color = Color(0xFF001435)
   val navigationHeaderSubText: Color = PPUIColorPalette.primaryBlue200
   val navigationMenuIconAction: Color = PPUIColorPalette.primaryBlue200
   /**
    * The 0x80 alpha byte makes this white about half opaque, and the default menu text uses the
    * same value.
    */
   val navigationMenuIconDefault: Color = Color(0x80FFFFFF)
   val navigationMenuTextAction: Color = PPUIColorPalette.greysWhite
   val navigationMenuTextDefault: Color = Color(0x80FFFFFF)
   val navigationMenuDivider: Color = Color(0xFF545D68)
   val navigationMenuBackground: Color = PPUIColorPalette.primaryBlue600
   val baseOutlinePaypal = PPUIColorPalette.baseOutline
}
