/*
 * Defines the type scale as composable getters that build a new TextStyle on each read, taking
 * colors from OttoTheme so that styles follow the current theme. Line height is worked out during
 * composition: the font resource is loaded as a platform Typeface, its recommended line spacing in
 * pixels is measured with a Paint at the style's size, extra spacing in sp is added, and the sum
 * is converted back to sp. Derived styles copy a base style and override only the family or the
 * color.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zalsavel.ui.compose.OttoTheme
import com.torlatro.internallibgenerator.R
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.core.content.res.ResourcesCompat

object OttoTextStyle {

    /**
     * Each base style follows the same recipe, so the fontFamily and the resource passed to
     * defaultLineHeight must name the same font; otherwise the line height is measured on a
     * different typeface from the one that is drawn.
     */
    val Huge @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 48.sp,
        letterSpacing = (-0.02f).em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_medium), 48f.sp).plusSpacingSp(6.5f),
    )

    val Title1 @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 32.sp,
        letterSpacing = 0.01f.em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_medium), 32f.sp).plusSpacingSp(6.6f),
    )

    val Title2 @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 24.sp,
        letterSpacing = 0f.em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_medium), 24f.sp).plusSpacingSp(7.0f),
    )

    val Large @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_regular),
        color = OttoTheme.colors.textColors.default,
        fontSize = 20.sp,
        letterSpacing = (-0.01f).em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_regular), 20f.sp).plusSpacingSp(7.0f),
    )
    /**
     * This style is built on Large, so it keeps Large's line height, which was measured on the
     * regular font rather than the medium font it now draws with.
     */
    val LargeBold @Composable get() = Large.copy(fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium))

    val LargeSecondaryBold @Composable get() = LargeBold.copy(color = OttoTheme.colors.textColors.secondary)

    val Regular @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_regular),
        color = OttoTheme.colors.textColors.default,
        fontSize = 17.sp,
        letterSpacing = 0f.em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_regular), 17f.sp).plusSpacingSp(6.5f),
    )

    val RegularBold @Composable get() = Regular.copy(fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium))

    val RegularSecondary @Composable get() = Regular.copy(color = OttoTheme.colors.textColors.secondary)

    val Small @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_regular),
        color = OttoTheme.colors.textColors.default,
        fontSize = 14.sp,
        letterSpacing = 0.02f.em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_regular), 14f.sp).plusSpacingSp(5.5f),
    )

    val SmallBold @Composable get() = Small.copy(fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium))

    val SmallSecondary @Composable get() = Small.copy(color = OttoTheme.colors.textColors.secondary)

    val Mini @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_regular),
        color = OttoTheme.colors.textColors.secondary,
        fontSize = 12.sp,
        letterSpacing = 0.03f.em,
        lineHeight = defaultLineHeight(getFontFamilyResource(R.font.paypal_open_regular), 12f.sp).plusSpacingSp(3.5f),
    )

    /**
     * The number styles set no letterSpacing or lineHeight, so both stay TextUnit.Unspecified, as
     * in the TextStyle defaults.
     */
    val NumbersSmall @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 32.sp,
    )

    val NumbersRegular @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 48.sp,
    )

    val NumbersLarge @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 70.sp,
    )

    val AmountNumber @Composable get() = TextStyle(
        fontFamily = getFontFamily(OttoFontFamily.paypal_open_medium),
        color = OttoTheme.colors.textColors.default,
        fontSize = 64.sp,
    )
}

/**
 * The result is in pixels, not sp, because the sp size is converted to pixels with the current
 * density, which includes the font scale.
 */
@Composable
private fun defaultLineHeight(@FontRes res: Int, size: TextUnit): Int {
    val density = LocalDensity.current
    val context = LocalContext.current
    // This throws if the resource cannot be loaded as a font, because the null result of getFont
    // is forced with the not-null assertion.
    val font = ResourcesCompat.getFont(context, res)!!
    return font.defaultLineHeight(density.run { size.toPx() })
}

private fun Typeface.defaultLineHeight(textSize: Float): Int {
    val paint = Paint()
    paint.typeface = this
    paint.textSize = textSize
    // Recommended line spacing for the typeface at this size
    return paint.getFontMetricsInt(null)
}

@Composable
fun Int.plusSpacingSp(spacingSp: Float): TextUnit {
    val density = LocalDensity.current

    val spacing = with(density) {
        spacingSp.sp.toPx()
    }

    // Converting back to sp gives lineHeight the unit it expects, and at the same density the
    // value resolves to the same pixel count.
    return with(density) { (this@plusSpacingSp + spacing).toSp() }
}

/**
 * Both helpers return their argument unchanged.
 */
internal fun getFontFamily(ppuiFontFamily: FontFamily) = ppuiFontFamily

internal fun getFontFamilyResource(ppuiFontFamilyRes: Int) = ppuiFontFamilyRes
