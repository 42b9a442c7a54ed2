package com.zalsavel.ui.compose.token.colors

import androidx.compose.ui.graphics.Color

/**
 * The base color palette with all the colors.
 */
@Suppress("MagicNumber")
public object OttoColorPalette {

    /** #000000 */
    public val black: Color = Color.Black

    /** #FFFFFF */
    public val white: Color = Color.White

    /** #00000000 */
    public val clear: Color = Color.Transparent

    // magnetic

    /** #FFF3F7FF */
    public val magnetic00: Color = Color(0xFFF3F7FF)

    /** #FFE7EEFD */
    public val magnetic05: Color = Color(0xFFE7EEFD)

    /** #FFDBE5FB */
    public val magnetic10: Color = Color(0xFFDBE5FB)

    /** #FFBECEF0 */
    public val magnetic20: Color = Color(0xFFBECEF0)

    /** #FF9EB1DE */
    public val magnetic30: Color = Color(0xFF9EB1DE)

    /** #FF7C90C3 */
    public val magnetic40: Color = Color(0xFF7C90C3)

    /** #FF5A6DA2 */
    public val magnetic50: Color = Color(0xFF5A6DA2)

    /** #FF3D4E80 */
    public val magnetic60: Color = Color(0xFF3D4E80)

    /** #FF273664 */
    public val magnetic70: Color = Color(0xFF273664)

    /** #FF192550 */
    public val magnetic80: Color = Color(0xFF192550)

    /** #FF101B44 */
    public val magnetic90: Color = Color(0xFF101B44)

    /** #FF040F3B */
    public val magnetic100: Color = Color(0xFF040F3B)

    // lilac

    /** #FFF4F3FF */
    public val lilac00: Color = Color(0xFFF4F3FF)

    /** #FFF0EEFF */
    public val lilac10: Color = Color(0xFFF0EEFF)

    /** #FFE5E1FD */
    public val lilac20: Color = Color(0xFFE5E1FD)

    /** #FFD4CCFB */
    public val lilac30: Color = Color(0xFFD4CCFB)

    /** #FFBCB0F7 */
    public val lilac40: Color = Color(0xFFBCB0F7)

    /** #FFA18EF0 */
    public val lilac50: Color = Color(0xFFA18EF0)

    /** #FF856CE5 */
    public val lilac60: Color = Color(0xFF856CE5)

    /** #FF785DDC */
    public val lilac65: Color = Color(0xFF785DDC)

    /** #FF6C4FD4 */
    public val lilac70: Color = Color(0xFF6C4FD4)

    /** #FF5538BA */
    public val lilac80: Color = Color(0xFF5538BA)

    /** #FF3F2590 */
    public val lilac90: Color = Color(0xFF3F2590)

    /** #FF20124A */
    public val lilac100: Color = Color(0xFF20124A)

    // mint

    /** #FFEDFAF0 */
    public val mint00: Color = Color(0xFFEDFAF0)

    /** #FFE1F9E7 */
    public val mint05: Color = Color(0xFFE1F9E7)

    /** #FFD5F8DF */
    public val mint10: Color = Color(0xFFD5F8DF)

    /** #FFBBF3CC */
    public val mint20: Color = Color(0xFFBBF3CC)

    /** #FF9EEAB7 */
    public val mint30: Color = Color(0xFF9EEAB7)

    /** #FF81DBA2 */
    public val mint40: Color = Color(0xFF81DBA2)

    /** #FF66C78D */
    public val mint50: Color = Color(0xFF66C78D)

    /** #FF4FAF78 */
    public val mint60: Color = Color(0xFF4FAF78)

    /** #FF3B9364 */
    public val mint70: Color = Color(0xFF3B9364)

    /** #FF34845A */
    public val mint75: Color = Color(0xFF34845A)

    /** #FF2C7551 */
    public val mint80: Color = Color(0xFF2C7551)

    /** #FF1F573D */
    public val mint90: Color = Color(0xFF1F573D)

    /** #FF153B2A */
    public val mint100: Color = Color(0xFF153B2A)

    // turmeric

    /** #FFFFFCF5 */
    public val turmeric00: Color = Color(0xFFFFFCF5)

    /** #FFFFF6DF */
    public val turmeric05: Color = Color(0xFFFFF6DF)

    /** #FFFEEFCA */
    public val turmeric10: Color = Color(0xFFFEEFCA)

    /** #FFFCE19F */
    public val turmeric20: Color = Color(0xFFFCE19F)

    /** #FFF9D378 */
    public val turmeric30: Color = Color(0xFFF9D378)

    /** #FFF2C458 */
    public val turmeric40: Color = Color(0xFFF2C458)

    /** #FFE9B33E */
    public val turmeric50: Color = Color(0xFFE9B33E)

    /** #FFDAA02B */
    public val turmeric60: Color = Color(0xFFDAA02B)

    /** #FFC5891C */
    public val turmeric70: Color = Color(0xFFC5891C)

    /** #FFA76C11 */
    public val turmeric80: Color = Color(0xFFA76C11)

    /** #FF7E4B0A */
    public val turmeric90: Color = Color(0xFF7E4B0A)

    /** #FF4D2A05 */
    public val turmeric100: Color = Color(0xFF4D2A05)

    // salmon

    /** #FFFFEDEB */
    public val salmon00: Color = Color(0xFFFFEDEB)

    /** #FFFFDEDA */
    public val salmon05: Color = Color(0xFFFFDEDA)

    /** #FFFFCDC5 */
    public val salmon10: Color = Color(0xFFFFCDC5)

    /** #FFFDAB9D */
    public val salmon20: Color = Color(0xFFFDAB9D)

    /** #FFFB8D79 */
    public val salmon30: Color = Color(0xFFFB8D79)

    /** #FFF7755B */
    public val salmon40: Color = Color(0xFFF7755B)

    /** #FFF06243 */
    public val salmon50: Color = Color(0xFFF06243)

    /** #FFE55430 */
    public val salmon60: Color = Color(0xFFE55430)

    /** #FFD44420 */
    public val salmon70: Color = Color(0xFFD44420)

    /** #FFBC3C17 */
    public val salmon80: Color = Color(0xFFBC3C17)

    /** #FF932E0E */
    public val salmon90: Color = Color(0xFF932E0E)

    /** #FF4F1907 */
    public val salmon100: Color = Color(0xFF4F1907)

    // silicon

    /** #FFF8F8FA */
    public val silicon00: Color = Color(0xFFF8F8FA)

    /** #FFF0F0F2 */
    public val silicon05: Color = Color(0xFFF0F0F2)

    /** #FFDEDFE2 */
    public val silicon10: Color = Color(0xFFDEDFE2)

    /** #FFD2D3D6 */
    public val silicon15: Color = Color(0xFFD2D3D6)

    /** #FFC6C7CA */
    public val silicon20: Color = Color(0xFFC6C7CA)

    /** #FFB9BABE */
    public val silicon25: Color = Color(0xFFB9BABE)

    /** #FFADAEB2 */
    public val silicon30: Color = Color(0xFFADAEB2)

    /** #FFA0A1A6 */
    public val silicon35: Color = Color(0xFFA0A1A6)

    /** #FF93959A */
    public val silicon40: Color = Color(0xFF93959A)

    /** #FF87888E */
    public val silicon45: Color = Color(0xFF87888E)

    /** #FF7A7C82 */
    public val silicon50: Color = Color(0xFF7A7C82)

    /** #FF6E7076 */
    public val silicon55: Color = Color(0xFF6E7076)

    /** #FF62646A */
    public val silicon60: Color = Color(0xFF62646A)

    /** #FF57585E */
    public val silicon65: Color = Color(0xFF57585E)

    /** #FF4B4C52 */
    public val silicon70: Color = Color(0xFF4B4C52)

    /** #FF404146 */
    public val silicon75: Color = Color(0xFF404146)

    /** #FF35353A */
    public val silicon80: Color = Color(0xFF35353A)

    /** #FF2A2A2E */
    public val silicon85: Color = Color(0xFF2A2A2E)

    /** #FF1F1F22 */
    public val silicon90: Color = Color(0xFF1F1F22)

    /** #FF141416 */
    public val silicon95: Color = Color(0xFF141416)

    /** #33141416 */
    public val silicon95at20: Color = Color(0x33141416)

    /** #FF09090A */
    public val silicon100: Color = Color(0xFF09090A)

    /** #0DF8F8FA */
    public val silicon00at05: Color = Color(0x0DF8F8FA)

    /** #80000000 */
    public val silicon100at50: Color = Color(0x80000000)

    /** #99F8F8FA */
    public val silicon00at60: Color = Color(0x99F8F8FA)

    /** #21927AF5 */
    public val altLilac100Alpha: Color = Color(0x21927AF5)

    /** #FFDED9FF */
    public val altLilac200: Color = Color(0xFFDED9FF)

    /** #FF9387C7 */
    public val altLilac300: Color = Color(0xFF9387C7)

    /** #334069FF */
    public val altMagnetic100Alpha: Color = Color(0x334069FF)

    /** #FFCFDCF6 */
    public val altMagnetic200: Color = Color(0xFFCFDCF6)

    /** #2148DA83 */
    public val altMint100Alpha: Color = Color(0x2148DA83)

    /** #FFF0F5F1 */
    public val altMint100: Color = Color(0xFFF0F5F1)

    /** #FF71A480 */
    public val altMint300: Color = Color(0xFF71A480)

    /** #FFCFEDD7 */
    public val altMint200: Color = Color(0xFFCFEDD7)

    /** #29F61C15 */
    public val altSalmon100Alpha: Color = Color(0x29F61C15)

    /** #FFFAE8E6 */
    public val altSalmon100: Color = Color(0xFFFAE8E6)

    /** #FFFAD1CD */
    public val altSalmon200: Color = Color(0xFFFAD1CD)

    /** #FFD88B7D */
    public val altSalmon300: Color = Color(0xFFD88B7D)

    /** #21EFBF2E */
    public val altTurmeric100Alpha: Color = Color(0x21EFBF2E)

    /** #FFFCE9BB */
    public val altTurmeric200: Color = Color(0xFFFCE9BB)

    /** #FFC99E4D */
    public val altTurmeric300: Color = Color(0xFFC99E4D)

    // primary

    /** #FFB9EFFC */
    public val primaryBlue200: Color = Color(0xFFB9EFFC)

    /** #FF5BBBFC */
    public val primaryBlue300: Color = Color(0xFF5BBBFC)

    /** #FF0070E0 */
    public val primaryBlue400: Color = Color(0xFF0070E0)

    /** #FF003087 */
    public val primaryBlue500: Color = Color(0xFF003087)

    /** #FF001C64 */
    public val primaryBlue600: Color = Color(0xFF001C64)

    /** #FFFFD140 */
    public val primaryGold: Color = Color(0xFFFFD140)

    // grey scale

    /** #FFFAF8F5 */
    public val greys200: Color = Color(0xFFFAF8F5)

    /** #FFC6C6C6 */
    public val greys300: Color = Color(0xFFC6C6C6)

    /** #FF929496 */
    public val greys400: Color = Color(0xFF929496)

    /** #FF545D68 */
    public val greys500: Color = Color(0xFF545D68)

    /** #FF001435 */
    public val greys600: Color = Color(0xFF001435)

    /** #FFFFFFFF */
    public val greysWhite: Color = Color(0xFFFFFFFF)

    // neutral

    /** #FFFAF8F5 */
    public val neutrals100: Color = Color(0xFFFAF8F5)

    /** #FFF1EDE8 */
    public val neutrals200: Color = Color(0xFFF1EDE8)

    /** #FFE6E0D9 */
    public val neutrals300: Color = Color(0xFFE6E0D9)

    // red

    /** #FFFFD2D2 */
    public val red200: Color = Color(0xFFFFD2D2)

    /** #FFFF9CAA */
    public val red300: Color = Color(0xFFFF9CAA)

    /** #FFFF5A6D */
    public val red400: Color = Color(0xFFFF5A6D)

    /** #FFE02D50 */
    public val red500: Color = Color(0xFFE02D50)

    /** #FF9B0021 */
    public val red600: Color = Color(0xFF9B0021)

    /** #FFFFDADA */
    public val red100Bridge: Color = Color(0xFFFFDADA)

    // green

    /** #FFD4F490 */
    public val green200: Color = Color(0xFFD4F490)

    /** #FFAAE542 */
    public val green300: Color = Color(0xFFAAE542)

    /** #FF6FC400 */
    public val green400: Color = Color(0xFF6FC400)

    /** #FF388C00 */
    public val green500: Color = Color(0xFF388C00)

    /** #FF005400 */
    public val green600: Color = Color(0xFF005400)

    // yellow

    /** #FFFFF3C2 */
    public val yellow200: Color = Color(0xFFFFF3C2)

    /** #FFFFE888 */
    public val yellow300: Color = Color(0xFFFFE888)

    /** #FFFFD140 */
    public val yellow400: Color = Color(0xFFFFD140)

    /** #FFFF9100 */
    public val yellow500: Color = Color(0xFFFF9100)

    /** #FFE85E00 */
    public val yellow600: Color = Color(0xFFE85E00)

    // purple

    /** #FFEBD2FF */
    public val purple200: Color = Color(0xFFEBD2FF)

    /** #FFD8A6FF */
    public val purple300: Color = Color(0xFFD8A6FF)

    /** #FFB976FF */
    public val purple400: Color = Color(0xFFB976FF)

    /** #FF7252CC */
    public val purple500: Color = Color(0xFF7252CC)

    /** #FF24247F */
    public val purple600: Color = Color(0xFF24247F)

    // brown

    /** #FFFFE1CC */
    public val brown200: Color = Color(0xFFFFE1CC)

    /** #FFEDB69A */
    public val brown300: Color = Color(0xFFEDB69A)

    /** #FFDD7F57 */
    public val brown400: Color = Color(0xFFDD7F57)

    /** #FFA35441 */
    public val brown500: Color = Color(0xFFA35441)

    /** #FF4F2825 */
    public val brown600: Color = Color(0xFF4F2825)

    // error

    /** #FFF9B7B7 */
    public val error200: Color = Color(0xFFF9B7B7)

    /** #FFF37070 */
    public val error300: Color = Color(0xFFF37070)

    /** #FFF15555 */
    public val error400: Color = Color(0xFFF15555)

    /** #FFC40B0B */
    public val error600: Color = Color(0xFFC40B0B)

    // warning

    /** #FFFFBE4A */
    public val warning600: Color = Color(0xFFFFBE4A)

    // success

    /** #FFD9EDB9 */
    public val success200: Color = Color(0xFFD9EDB9)

    /** #FFB3DA73 */
    public val success300: Color = Color(0xFFB3DA73)

    /** #FF91C644 */
    public val success400: Color = Color(0xFF91C644)

    /** #FF0F7013 */
    public val success600: Color = Color(0xFF0F7013)

    // Shadows

    /** #FF000000 */
    public val baseShadow: Color = Color(0xFF000000)

    /** #66000000 */
    public val baseScrim: Color = Color(0x66000000)

    /** #E5D1E5F9 */
    public val baseOutline: Color = Color(0xE5D1E5F9)

    /** #29E02D50 */
    public val baseErrorOutline: Color = Color(0x29E02D50)

    /** #E5F9B7B7 */
    public val baseErrorOutlineDark: Color = Color(0xE5F9B7B7)

    /** #1A000000 */
    public val overlay100: Color = Color(0x1A000000)

    /** #66000000 */
    public val overlay200: Color = Color(0x66000000)

    /** #8C000000 */
    public val overlay300: Color = Color(0x8C000000)

    /** #B2000000 */
    public val overlay400: Color = Color(0xB2000000)

    /** #05FFFFFF */
    public val lightOverlay100: Color = Color(0x05FFFFFF)

    /** #0AFFFFFF */
    public val lightOverlay200: Color = Color(0x0AFFFFFF)

    /** #0FFFFFFF */
    public val lightOverlay300: Color = Color(0x0FFFFFFF)

    /** #1AFFFFFF */
    public val lightOverlay400: Color = Color(0x1AFFFFFF)

    /** #B2FFFFFF */
    public val lightOverlay700: Color = Color(0xB2FFFFFF)

    /** #B21C2940 */
    public val surfaceDarkOverlay700: Color = Color(0xB21C2940)

    /** #FFB2B7BE */
    public val surfaceDark100: Color = Color(0xFFB2B7BE)

    /** #FF666F7E */
    public val surfaceDark200: Color = Color(0xFF666F7E)

    /** #FF2B384D */
    public val surfaceDark300: Color = Color(0xFF2B384D)

    /** #FF1C2940 */
    public val surfaceDark400: Color = Color(0xFF1C2940)

    /** #FF0D1B33 */
    public val surfaceDark500: Color = Color(0xFF0D1B33)

    /** #FF000F28 */
    public val surfaceDark600: Color = Color(0xFF000F28)

    /** #FF000B1C */
    public val surfaceDark700: Color = Color(0xFF000B1C)

    // bridge
    /** #73001C64 */
    public val altBlue100Alpha: Color = Color(0x73001C64)

    /** #59005400 */
    public val altGreen100Alpha: Color = Color(0x59005400)

    /** #26FFD140 */
    public val altGold100Alpha: Color = Color(0x26FFD140)

    /** #479B0021 */
    public val altRed100Alpha: Color = Color(0x479B0021)

    /** #FFE4E8F5 */
    public val altBlue100: Color = Color(0xFFE4E8F5)

    /** #FF475C91 */
    public val altBlue500: Color = Color(0xFF475C91)

    /** #FF1A306B */
    public val altBlue600: Color = Color(0xFF1A306B)

    /** #FFF0F5F0 */
    public val altGreen100: Color = Color(0xFFF0F5F0)

    /** #FF4E734E */
    public val altGreen500: Color = Color(0xFF4E734E)

    /** #FF1E401E */
    public val altGreen600: Color = Color(0xFF1E401E)

    /** #FFFCF9F0 */
    public val altGold100: Color = Color(0xFFFCF9F0)

    /** #FF8A713F */
    public val altGold500: Color = Color(0xFF8A713F)

    /** #FF52451F */
    public val altGold600: Color = Color(0xFF52451F)

    /** #FFFFF0F3 */
    public val altRed100: Color = Color(0xFFFFF0F3)

    /** #FF8C3E4E */
    public val altRed500: Color = Color(0xFF8C3E4E)

    /** #FF6B192A */
    public val altRed600: Color = Color(0xFF6B192A)

    /** #FF5BBBFC */
    public val badgeMenuBridge: Color = Color(0xFF5BBBFC)

    /** #FF22272B */
    public val greys550: Color = Color(0xFF22272B)

    /** #FF08090A */
    public val greys700: Color = Color(0xFF08090A)

    /** #FF041232 */
    public val primaryBlue700: Color = Color(0xFF041232)

    /** #FF020817 */
    public val primaryBlue800: Color = Color(0xFF020817)

    /** #FF14171A */
    public val altGrey600: Color = Color(0xFF14171A)
}
