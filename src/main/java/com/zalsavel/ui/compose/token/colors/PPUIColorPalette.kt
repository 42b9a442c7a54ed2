/*
 * Holds the app's fixed palette of Compose colors as read-only properties of one shared object, so
 * theme code can name a color instead of repeating hex literals. Each entry is either a Compose
 * constant or a Color built from a 32-bit ARGB literal, where the top byte is alpha and the
 * remaining three are red, green and blue. Values are set once, in declaration order, when the
 * object is first accessed, and no call order is needed. Several names carry identical literals,
 * and editing one leaves its twin unchanged.
 */
package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

object PPUIColorPalette {

    val black: Color = Color.Black
    val white: Color = Color.White
    /**
     * Fully transparent, so drawing with it shows whatever lies underneath.
     */
    val clear: Color = Color.Transparent

    val primaryBlue200: Color = Color(0xFFB9EFFC)
    val primaryBlue300: Color = Color(0xFF5BBBFC)
    val primaryBlue400: Color = Color(0xFF0070E0)
    val primaryBlue500: Color = Color(0xFF003087)
    val primaryBlue600: Color = Color(0xFF001C64)
    /**
     * Same literal as yellow400, but a separate value, so a change to one is not reflected in the
     * other.
     */
    val primaryGold: Color = Color(0xFFFFD140)

    /**
     * Same literal as neutrals100; the two scales start from an identical color.
     */
    val greys200: Color = Color(0xFFFAF8F5)
    val greys300: Color = Color(0xFFC6C6C6)
    val greys400: Color = Color(0xFF929496)
    val greys500: Color = Color(0xFF545D68)
    val greys600: Color = Color(0xFF001435)
    val greysWhite: Color = Color(0xFFFFFFFF)

    val neutrals100: Color = Color(0xFFFAF8F5)
    val neutrals200: Color = Color(0xFFF1EDE8)
    val neutrals300: Color = Color(0xFFE6E0D9)

    val red200: Color = Color(0xFFFFD2D2)
    val red300: Color = Color(0xFFFF9CAA)
    val red400: Color = Color(0xFFFF5A6D)
    val red500: Color = Color(0xFFE02D50)
    val red600: Color = Color(0xFF9B0021)
    val red100Bridge: Color = Color(0xFFFFDADA)

    val green200: Color = Color(0xFFD4F490)
    val green300: Color = Color(0xFFAAE542)
    val green400: Color = Color(0xFF6FC400)
    val green500: Color = Color(0xFF388C00)
    val green600: Color = Color(0xFF005400)

    val yellow200: Color = Color(0xFFFFF3C2)
    val yellow300: Color = Color(0xFFFFE888)
    val yellow400: Color = Color(0xFFFFD140)
    val yellow500: Color = Color(0xFFFF9100)
    val yellow600: Color = Color(0xFFE85E00)

    val purple200: Color = Color(0xFFEBD2FF)
    val purple300: Color = Color(0xFFD8A6FF)
    val purple400: Color = Color(0xFFB976FF)
    val purple500: Color = Color(0xFF7252CC)
    val purple600: Color = Color(0xFF24247F)

    val brown200: Color = Color(0xFFFFE1CC)
    val brown300: Color = Color(0xFFEDB69A)
    val brown400: Color = Color(0xFFDD7F57)
    val brown500: Color = Color(0xFFA35441)
    val brown600: Color = Color(0xFF4F2825)

    val error200: Color = Color(0xFFF9B7B7)
    val error300: Color = Color(0xFFF37070)
    val error400: Color = Color(0xFFF15555)
    val error600: Color = Color(0xFFC40B0B)

    val warning600: Color = Color(0xFFFFBE4A)

    val success200: Color = Color(0xFFD9EDB9)
    val success300: Color = Color(0xFFB3DA73)
    val success400: Color = Color(0xFF91C644)
    val success600: Color = Color(0xFF0F7013)

    /**
     * Shadow is opaque black, while scrim keeps black channels with alpha byte 0x66 (102 of 255,
     * about 40%) and matches overlay200 exactly.
     */
    val baseShadow: Color = Color(0xFF000000)
    val baseScrim: Color = Color(0x66000000)
    val baseOutline: Color = Color(0xE5D1E5F9)
    val baseErrorOutline: Color = Color(0x29E02D50)
    val baseErrorOutlineDark: Color = Color(0xE5F9B7B7)

    /**
     * Every overlay is black; only the alpha byte rises, from 0x1A to 0xB2, so higher numbers dim
     * more strongly.
     */
    val overlay100: Color = Color(0x1A000000)
    val overlay200: Color = Color(0x66000000)
    val overlay300: Color = Color(0x8C000000)
    val overlay400: Color = Color(0xB2000000)

    /**
     * White counterparts of the overlays, again differing only in the alpha byte.
     */
    val lightOverlay100: Color = Color(0x05FFFFFF)
    val lightOverlay200: Color = Color(0x0AFFFFFF)
    val lightOverlay300: Color = Color(0x0FFFFFFF)
    val lightOverlay400: Color = Color(0x1AFFFFFF)
    val lightOverlay700: Color = Color(0xB2FFFFFF)

    val surfaceDarkOverlay700: Color = Color(0xB21C2940)

    val surfaceDark100: Color = Color(0xFFB2B7BE)
    val surfaceDark200: Color = Color(0xFF666F7E)
    val surfaceDark300: Color = Color(0xFF2B384D)
    val surfaceDark400: Color = Color(0xFF1C2940)
    val surfaceDark500: Color = Color(0xFF0D1B33)
    val surfaceDark600: Color = Color(0xFF000F28)
    val surfaceDark700: Color = Color(0xFF000B1C)

    /**
     * Reads primaryBlue300 rather than repeating its literal, so it follows edits to that value;
     * it relies on primaryBlue300 being declared earlier, since object properties initialize top
     * to bottom.
     */
    val badgeMenuBridge: Color = primaryBlue300
    val greys550: Color = Color(0xFF22272B)
    val greys700: Color = Color(0xFF08090A)
    val primaryBlue700: Color = Color(0xFF041232)
    val primaryBlue800: Color = Color(0xFF020817)
    val altGrey600: Color = Color(0xFF14171A)
}
