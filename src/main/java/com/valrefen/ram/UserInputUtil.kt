/*
 * Encodes text lines with a font choice into the length-prefixed bytes returned by Entry.toBytes.
 */
package com.valrefen.ram

import com.valrefen.poilib.util.ByteBuilder

object UserInputUtil {
    enum class Font(val byte: Byte) {
        Small(1.toByte()),
        Medium(2.toByte()),
        Large(3.toByte()),
        ExtraLarge(4.toByte()),
    }

    interface Entry {
        fun toBytes(): ByteArray
    }

    class LineEntry(private val font: Font, private val text: String): Entry  {
        override fun toBytes(): ByteArray {
            // An empty line encodes as a zero length with no font byte.
            if (text.isEmpty()) {
                return byteArrayOf(0x00, 0x00)
            }
            // Two-byte big-endian length (font byte + text), then the font byte and the text
            val textBytes = text.toByteArray()
            val builder = ByteBuilder(3 + textBytes.size)
            // Example: "Hi" is 2 UTF-8 bytes, so the length 3 is written as 00 03, followed by the
            // font byte and then the text.
            builder.add(((textBytes.size + 1) shr 8).toByte())
            builder.add((textBytes.size + 1).toByte())
            builder.add(font.byte)
            builder.add(textBytes)
            return builder.toArray()
        }
    }
}
