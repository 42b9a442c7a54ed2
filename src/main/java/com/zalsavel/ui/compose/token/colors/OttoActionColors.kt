/*
 * Defines the light and dark action color sets by filling OttoActionColors from OttoColorPalette
 * values. Each set is built once, when its top-level property is first initialized. Both pass the
 * same number of arguments in the same row-of-four layout, so a given position names the same slot
 * in either theme.
 */
package com.zalsavel.ui.compose.token.colors

val LightOttoActionColors: OttoActionColors =
    OttoColorPalette.run {
        // Arguments are positional, in 21 rows of four for 84 in all; a row shifted by one may
        // still compile while giving every later slot the wrong color.
        OttoActionColors(
            greysWhite, greysWhite, greysWhite, greysWhite,
            primaryBlue500, primaryBlue400, primaryBlue400, greys400,
            clear, clear, clear, clear,
            primaryBlue500, primaryBlue400, primaryBlue400, greys400,
            clear, clear, clear, clear,
            primaryBlue500, primaryBlue400, primaryBlue400, greys300,
            error600, red600, red600, greys400,
            clear, clear, clear, clear,
            error600, red600, red600, greys300,
            greysWhite, greysWhite, greysWhite, greysWhite,
            error600, red600, red600, greys400,
            clear, clear, clear, clear,
            silicon95, silicon95, silicon95, silicon40,
            clear, silicon15, silicon30, clear,
            silicon40, silicon40, silicon40, silicon20,
            primaryBlue500, primaryBlue400, primaryBlue400, greys400,
            clear, clear, clear, clear,
            clear, clear, clear, clear,
            error600, red600, red600, greys400,
            clear, clear, clear, clear,
            clear, clear, clear, clear,
        )
    }

val DarkOttoActionColors: OttoActionColors =
    OttoColorPalette.run {
        // Rows line up one-to-one with the light set; for example, the first row uses greys700
        // where the light set used greysWhite.
        OttoActionColors(
            greys700, greys700, greys700, greys500,
            primaryBlue300, primaryBlue400, primaryBlue400, altGrey600,
            clear, clear, clear, greys500,
            greysWhite, greysWhite, greysWhite, greys500,
            clear, clear, clear, altGrey600,
            greys400, greys500, greys500, greys550,
            error300, error300, error300, greys500,
            clear, clear, clear, altGrey600,
            greys400, greys500, greys500, greys550,
            surfaceDark500, surfaceDark500, surfaceDark500, greys500,
            error400, error600, error600, altGrey600,
            clear, clear, clear, greys500,
            silicon95, silicon95, silicon95, greys500,
            clear, silicon15, silicon30, clear,
            silicon40, silicon40, silicon40, silicon20,
            primaryBlue300, primaryBlue400, primaryBlue400, greys500,
            clear, clear, clear, clear,
            clear, clear, clear, clear,
            error300, error400, error400, greys500,
            clear, clear, clear, clear,
            clear, clear, clear, clear,
        )
    }
