/*
 * Declares one single-face font family for each bundled font resource. Each family pairs its
 * resource with the weight and style Compose uses to match it. The text styles in this package
 * draw their fonts from these families.
 */
package com.zalsavel.ui.compose.token.typographies

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import com.torlatro.internallibgenerator.R

object OttoFontFamily {

    val paypal_open_bold = FontFamily(
        Font(R.font.paypal_open_bold, FontWeight.Bold, FontStyle.Normal),
    )

    val paypal_open_italic = FontFamily(
        Font(R.font.paypal_open_italic, FontWeight.Normal, FontStyle.Normal),
    )

    val paypal_open_medium = FontFamily(
        Font(R.font.paypal_open_medium, FontWeight.Medium, FontStyle.Normal),
    )

    val paypal_open_regular = FontFamily(
        Font(R.font.paypal_open_regular, FontWeight.Normal, FontStyle.Normal),
    )
}
