/*
 * Shared driver constants: name, reader type, ASCII charset, US locale, a list of tag numbers and
 * pinpad key codes.
 */
package com.valrefen.ram

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

object RamConstants {
    const val DRIVER_NAME = "RAM"
    const val MSR_TYPE = "ingenico"

    val RAM_CHARSET: Charset = StandardCharsets.US_ASCII
    val RAM_LOCALE: Locale = Locale.US

    val blacklistedTags = intArrayOf(57167, 57166, 24352, 40715, 87, 40811)

    const val PINPAD_OK = 13 // 0x0D
    const val PINPAD_CANCEL = 27 // 0x1B
    const val PINPAD_BACK = 127 // 0x7F
}
