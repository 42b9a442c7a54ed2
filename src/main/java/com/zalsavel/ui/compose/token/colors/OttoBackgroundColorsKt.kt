package com.zalsavel.ui.compose.token.colors

/** Light theme background color palette. */
internal val LightOttoBackgroundColors = OttoBackgroundColors(
    default = PPUIColorPalette.greysWhite,
    groupedPrimary = OttoColorPalette.neutrals100,
    groupedSecondary = OttoColorPalette.neutrals200,
    info = OttoColorPalette.silicon25,
    success = OttoColorPalette.success200,
    warning = OttoColorPalette.yellow200,
    error = OttoColorPalette.red100Bridge,
    highlight = OttoColorPalette.primaryBlue200,
    inputDisabled = OttoColorPalette.neutrals200,
    inverted = OttoColorPalette.primaryBlue600,
    placeholder = OttoColorPalette.greysWhite,
    defaultElevated = OttoColorPalette.silicon00
)

/** Dark theme background color palette. */
internal val DarkOttoBackgroundColors = OttoBackgroundColors(
    default = OttoColorPalette.greys700,
    groupedPrimary = OttoColorPalette.surfaceDarkOverlay700,
    groupedSecondary = OttoColorPalette.surfaceDark400,
    info = OttoColorPalette.silicon50,
    success = OttoColorPalette.green600,
    warning = OttoColorPalette.brown600,
    error = OttoColorPalette.red600,
    highlight = OttoColorPalette.primaryBlue700,
    inputDisabled = OttoColorPalette.surfaceDark400,
    inverted = OttoColorPalette.surfaceDark100,
    placeholder = OttoColorPalette.greys550,
    defaultElevated = OttoColorPalette.altGrey600
)
