/*
 * Holds the text, size, error-correction level and two colors for drawing a barcode. Height
 * defaults to width, so giving only a width yields a square.
 */
package com.paypal.android.p2pmobile.qrcode.generator.barcode

import android.graphics.Color

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.paypal.android.p2pmobile.qrcode.generator.RenderOptions

data class BarCodeRenderOptions(
    val value: String,
    val width: Int,
    val height: Int = width,
    val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    val colorCode: Int = Color.BLACK,
    val colorBackground: Int = Color.WHITE
) : RenderOptions
