package com.paypal.android.p2pmobile.qrcode.generator

import android.graphics.Bitmap

/** Draws the code the options describe; null when the value cannot be encoded. */
interface CodeGenerator {
    fun generate(options: RenderOptions): Bitmap?
}

/** What to encode and how to draw it. */
interface RenderOptions

/** Draws one kind of code. */
interface CodeBitmapGenerator<T : RenderOptions> {
    fun generateCode(options: T): Bitmap?
}
