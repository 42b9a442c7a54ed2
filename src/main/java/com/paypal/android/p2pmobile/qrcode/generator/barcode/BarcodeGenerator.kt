/*
 * Encodes the option text as a Code 128 barcode with ZXing and paints it into an ARGB_8888 bitmap.
 * generateCode first gets a module matrix from getBitMatrix, then sets each pixel to colorCode
 * where a module is set and to colorBackground elsewhere. An encoding failure is logged and yields
 * a null bitmap.
 */
package com.paypal.android.p2pmobile.qrcode.generator.barcode

import android.graphics.Bitmap
import android.util.Log

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.paypal.android.p2pmobile.qrcode.generator.CodeBitmapGenerator

class BarcodeGenerator: CodeBitmapGenerator<BarCodeRenderOptions> {

    override fun generateCode(options: BarCodeRenderOptions): Bitmap? {
        val bitMatrix = getBitMatrix(options)
        if (bitMatrix != null) {
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Pixels are stored row by row, so (x, y) sits at y * width + x; in a 4-wide matrix,
            // (1, 2) is index 9.
            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] =
                        if (bitMatrix[x, y]) options.colorCode else options.colorBackground
                }
            }

            // The stride passed equals the width because rows are packed back to back with no
            // padding.
            return Bitmap.createBitmap(
                pixels,
                0,
                width,
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
        }
        return null
    }

    private fun getBitMatrix(barCodeRenderOptions: BarCodeRenderOptions): BitMatrix? {
        return try {
            val hints = hashMapOf<EncodeHintType, Any>(
            )
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.ERROR_CORRECTION] = barCodeRenderOptions.errorCorrectionLevel
            // A zero margin stops the writer from adding quiet-zone space around the bars.
            hints[EncodeHintType.MARGIN] = 0
            val writer = MultiFormatWriter()
            writer.encode(
                barCodeRenderOptions.value,
                BarcodeFormat.CODE_128,
                barCodeRenderOptions.width,
                barCodeRenderOptions.height,
                hints
            )
        } catch (e: IllegalArgumentException) {
            // Unencodable input is reported and turned into null instead of being thrown to the
            // caller.
            Log.e(LOG_TAG, "${barCodeRenderOptions.value} could not be encode to Barcode")
            null
        } catch (e: WriterException) {
            Log.e(LOG_TAG, "${barCodeRenderOptions.value} could not be encode to Barcode")
            null
        }
    }

    companion object {
        private const val LOG_TAG = "BarcodeGenerator"
    }
}
