/*
 * Builds an OttoThemeTypography inside a CompositionLocalProvider that sets LocalColors to the
 * given palette, then returns what was built there. The provider's content lambda runs inline
 * during this composition, so the lateinit holds a value by the time it is returned. Each
 * OttoTextStyle read inside the lambda is read while that palette is in effect.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.zalsavel.ui.compose.LocalColors
import com.zalsavel.ui.compose.token.colors.OttoThemeColors

/**
 * Builds the theme's text styles from [OttoTextStyle] with [colors] in effect, so the secondary
 * styles take that palette's secondary text colour.
 */
@Composable
fun rememberOttoThemeTypography(colors: OttoThemeColors): OttoThemeTypography {
    // lateinit because the value can only be set inside the lambda; reading it before the lambda
    // runs would throw UninitializedPropertyAccessException.
    lateinit var typography: OttoThemeTypography
    CompositionLocalProvider(LocalColors provides colors) {
        // The material typography only sets a default font family; every Otto style comes from
        // OttoTextStyle.
        typography = OttoThemeTypography(
            materialDefaultTypography = Typography(defaultFontFamily = OttoFontFamily.paypal_open_regular),
            huge = OttoTextStyle.Huge,
            title1 = OttoTextStyle.Title1,
            title2 = OttoTextStyle.Title2,
            large = OttoTextStyle.Large,
            largeBold = OttoTextStyle.LargeBold,
            largeSecondaryBold = OttoTextStyle.LargeSecondaryBold,
            regular = OttoTextStyle.Regular,
            regularBold = OttoTextStyle.RegularBold,
            regularSecondary = OttoTextStyle.RegularSecondary,
            small = OttoTextStyle.Small,
            smallBold = OttoTextStyle.SmallBold,
            smallSecondary = OttoTextStyle.SmallSecondary,
            mini = OttoTextStyle.Mini,
            numbersSmall = OttoTextStyle.NumbersSmall,
            numbersRegular = OttoTextStyle.NumbersRegular,
            numbersLarge = OttoTextStyle.NumbersLarge,
            amountNumber = OttoTextStyle.AmountNumber,
        )
    }
    return typography
}
