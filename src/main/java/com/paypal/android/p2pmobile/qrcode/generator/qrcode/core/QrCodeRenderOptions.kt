package com.paypal.android.p2pmobile.qrcode.generator.qrcode.core

import android.graphics.Color
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.paypal.android.p2pmobile.qrcode.generator.RenderOptions

/**
 * A square QR code of [size] pixels with a quiet zone of [margin] modules.
 */
data class QrCodeRenderOptions(
    val value: String,
    val size: Int,
    val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    val margin: Int = 1,
    val colorCode: Int = Color.BLACK,
    val colorBackground: Int = Color.WHITE,
) : RenderOptions
