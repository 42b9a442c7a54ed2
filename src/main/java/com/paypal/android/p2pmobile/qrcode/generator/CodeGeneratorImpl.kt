/*
 * Chooses a bitmap generator by the runtime type of the options. Barcode options go to a new
 * BarcodeGenerator, QR code options go to a new QrCodeGenerator, and any other RenderOptions gives
 * null.
 */
package com.paypal.android.p2pmobile.qrcode.generator

import android.graphics.Bitmap

import com.paypal.android.p2pmobile.qrcode.generator.barcode.BarCodeRenderOptions
import com.paypal.android.p2pmobile.qrcode.generator.barcode.BarcodeGenerator
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrCodeGenerator
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrCodeRenderOptions

class CodeGeneratorImpl : CodeGenerator {
    override fun generate(options: RenderOptions): Bitmap? {
        return when (options) {
            is BarCodeRenderOptions -> BarcodeGenerator().generateCode(options)
            is QrCodeRenderOptions -> QrCodeGenerator().generateCode(options)
            else -> null
        }
    }
}
