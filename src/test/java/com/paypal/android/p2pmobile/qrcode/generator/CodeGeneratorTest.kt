/*
 * Robolectric tests that render codes with CodeGeneratorImpl and read them back with ZXing to
 * prove the bitmap carries the requested value. decode flattens the bitmap into ARGB ints,
 * RGBLuminanceSource turns them into luminance, HybridBinarizer thresholds that into black and
 * white, and MultiFormatReader tries each format it knows. Values the generator cannot encode are
 * expected to give null rather than throw.
 */
package com.paypal.android.p2pmobile.qrcode.generator

import android.app.Application
import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.paypal.android.p2pmobile.qrcode.generator.barcode.BarCodeRenderOptions
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrCodeRenderOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CodeGeneratorTest {

    /**
     * Returns the decoded text. ZXing throws NotFoundException when no code is found, which fails
     * the calling test.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The pixel array is row-major with stride equal to the width, matching the layout
        // getPixels filled.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun qrAndBarcodesReadBackAsTheirValue() {
        val generator = CodeGeneratorImpl()
        // The double-bang turns a null result into a test failure. The square QR bitmap must come
        // out exactly the requested 240 pixels wide.
        val qr = generator.generate(QrCodeRenderOptions("https://pay.example/qrc/8f2c-11", 240))!!
        assertEquals(240, qr.width)
        assertEquals("https://pay.example/qrc/8f2c-11", decode(qr))

        // The bar options carry a width and a height, 400 by 80 here.
        val bar = generator.generate(BarCodeRenderOptions("ORDER-4711", 400, 80))!!
        // 1D readers need a light margin around the bars. A 400×80 barcode placed at (20, 20) on a
        // white 440×120 canvas leaves 20 pixels on every side: (440 − 400) / 2 and (120 − 80) / 2.
        val framed = Bitmap.createBitmap(440, 120, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.WHITE)
            val row = IntArray(bar.width * bar.height)
            bar.getPixels(row, 0, bar.width, 0, 0, bar.width, bar.height)
            // Copies the barcode's pixels row by row into the canvas at offset (20, 20), with
            // stride bar.width.
            setPixels(row, 0, bar.width, 20, 20, bar.width, bar.height)
        }
        assertEquals("ORDER-4711", decode(framed))
    }

    @Test
    fun valuesThatCannotBeEncodedGiveNoCode() {
        val generator = CodeGeneratorImpl()
        // A non-ASCII character in a barcode value and an empty value for either kind both give
        // null instead of a bitmap.
        assertNull(generator.generate(BarCodeRenderOptions("CAFÉ-4711", 400, 80)))
        assertNull(generator.generate(BarCodeRenderOptions("", 400, 80)))
        assertNull(generator.generate(QrCodeRenderOptions("", 240)))
    }
}
