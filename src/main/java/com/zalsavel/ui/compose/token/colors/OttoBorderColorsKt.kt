package com.zalsavel.ui.compose.token.colors

/** Light theme border color palette. */
internal val LightOttoBorderColors = OttoBorderColors(
    action = OttoColorPalette.primaryBlue400,
    divider = OttoColorPalette.neutrals200,
    error = OttoColorPalette.error600,
    form = OttoColorPalette.greys400,
    info = OttoColorPalette.primaryBlue500,
    success = OttoColorPalette.success600,
    warning = OttoColorPalette.warning600,
    disabled = OttoColorPalette.greys300,
    hover = OttoColorPalette.primaryBlue300,
    formFocus = OttoColorPalette.primaryBlue400,
    focus = OttoColorPalette.primaryBlue400
)

/** Dark theme border color palette. */
internal val DarkOttoBorderColors = OttoBorderColors(
    action = OttoColorPalette.primaryBlue300,
    divider = OttoColorPalette.surfaceDark300,
    error = OttoColorPalette.error400,
    form = OttoColorPalette.surfaceDark200,
    info = OttoColorPalette.primaryBlue300,
    success = OttoColorPalette.success400,
    warning = OttoColorPalette.warning600,
    disabled = OttoColorPalette.surfaceDark200,
    hover = OttoColorPalette.surfaceDark300,
    formFocus = OttoColorPalette.primaryBlue300,
    focus = OttoColorPalette.primaryBlue300
)
