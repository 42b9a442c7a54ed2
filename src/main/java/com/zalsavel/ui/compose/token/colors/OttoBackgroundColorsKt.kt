package com.zalsavel.ui.compose.token.colors

/** Light theme background color palette. */
internal val LightOttoBackgroundColors = OttoBackgroundColors(
    base = PPUIColorPalette.greysWhite,
    block = OttoColorPalette.neutrals100,
    hover = OttoColorPalette.neutrals200,
    information = OttoColorPalette.silicon25,
    success = OttoColorPalette.success200,
    warning = OttoColorPalette.yellow200,
    warningHero = OttoColorPalette.red100Bridge,
    action = OttoColorPalette.primaryBlue200,
    scrim = OttoColorPalette.primaryBlue200,
    sidebar = OttoColorPalette.primaryBlue600,
    control = OttoColorPalette.greysWhite,
    modal = OttoColorPalette.silicon00
)

/** Dark theme background color palette. */
internal val DarkOttoBackgroundColors = OttoBackgroundColors(
    base = OttoColorPalette.greys700,
    block = OttoColorPalette.surfaceDarkOverlay700,
    hover = OttoColorPalette.surfaceDark400,
    information = OttoColorPalette.silicon50,
    success = OttoColorPalette.green600,
    warning = OttoColorPalette.brown600,
    warningHero = OttoColorPalette.red600,
    action = OttoColorPalette.primaryBlue700,
    scrim = OttoColorPalette.primaryBlue600,
    sidebar = OttoColorPalette.surfaceDark100,
    control = OttoColorPalette.greys550,
    modal = OttoColorPalette.altGrey600
)
