/*
 * Turns QrCodeRenderOptions into a bitmap. ZXing's QRCodeWriter encodes the value as UTF-8, with
 * the chosen error correction and margin, into a bit matrix of size by size. Each cell then
 * becomes the code or background color in an ARGB_8888 bitmap. If encoding fails, the value is
 * logged and null is returned instead of an exception.
 */
package com.paypal.android.p2pmobile.qrcode.generator.qrcode.core

import android.graphics.Bitmap
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.paypal.android.p2pmobile.qrcode.generator.CodeBitmapGenerator

class QrCodeGenerator : CodeBitmapGenerator<QrCodeRenderOptions> {

    /** Null when the value does not fit in a QR code. */
    override fun generateCode(options: QrCodeRenderOptions): Bitmap? {
        val matrix = try {
            QRCodeWriter().encode(
                options.value,
                BarcodeFormat.QR_CODE,
                options.size,
                options.size,
                mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to options.errorCorrectionLevel,
                    EncodeHintType.MARGIN to options.margin,
                ),
            )
        } catch (e: IllegalArgumentException) {
            Log.e("QrCodeGenerator", "${options.value} could not be encoded to a QR code")
            return null
        } catch (e: WriterException) {
            Log.e("QrCodeGenerator", "${options.value} could not be encoded to a QR code")
            return null
        }
        // Pixels are row-major: index i is column i % width, row i / width, so with width 200, i =
        // 401 is column 1, row 2.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) options.colorCode else options.colorBackground
        }
        // The stride equals the width because the rows are packed without padding.
        return Bitmap.createBitmap(pixels, 0, matrix.width, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
