/*
 * Converts non-negative integers to and from fixed-length byte arrays in big- or little-endian
 * order, parses EMV-style TLV data into a ChipTagHolder, and formats bytes, CRCs and codes as
 * text. The byte writers share one rule: a value too large for the requested length comes out as
 * all 0xFF bytes instead of being truncated, and negative values are rejected by requirePositive.
 * tlvParse walks the buffer tag by tag, sizing each tag with getTagLen and using
 * CastlesConstants.knownTags to choose ASCII or hex text. The @JvmName wrappers at the end expose
 * the same functions to Java as plain static methods.
 */
package com.valrefen.castles

import com.valrefen.logger.Logger
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.util.Locale
import java.util.zip.CRC32

const val CASTLES_EMV_FORMAT_STRING = "0x%08X"

internal fun Int.requirePositive() {
    require(this >= 0) {
        "Can't convert negative Int to ByteArray"
    }
}

internal fun Long.requirePositive() {
    require(this >= 0) {
        "Can't convert negative Long to ByteArray"
    }
}

/**
 * Minimum number of bytes that hold the value: 0x1234 has 19 leading zero bits, 19 / 8 = 2, so 4 -
 * 2 = 2 bytes; 255 gives 1 and 256 gives 2.
 */
internal fun Int.byteSize(): Int {
    requirePositive()

    return when (this) {
        // Zero has 32 leading zeros and would give 0 bytes, so it is forced to one.
        0 -> 1
        else -> 4 - Integer.numberOfLeadingZeros(this) / 8
    }
}

internal fun Int.Companion.parseFromBytes(byteArray: ByteArray): Int? {
    val buffer = ImmutableByteBuffer.create(byteArray)!!
    return parseFromBytes(buffer, 0, buffer.size())
}

internal fun Int.Companion.parseFromBytes(
    byteArray: ImmutableByteBuffer,
    start: Int,
    len: Int
): Int? {
    // Returns null when the range is empty or runs past the end of the buffer.
    if (len < 1 || start + len > byteArray.size()) {
        return null
    }

    var int = 0

    for (i in 0 until len) {
        int = int shl 8

        val byte = byteArray[start + i]
        // Bytes are signed, so adding 256 to a negative one gives its unsigned value: 0xFF reads
        // as -1, and -1 + 256 = 255.
        if (byte < 0) {
            int += 256
        }

        int += byte
    }

    return int
}

internal fun Long.Companion.parseFromBytes(
    byteArray: ImmutableByteBuffer,
    start: Int,
    len: Int
): Long? {
    if (len < 1 || start + len > byteArray.size()) {
        return null
    }

    var long = 0L

    for (i in 0 until len) {
        long = long shl 8

        val byte = byteArray[start + i]
        if (byte < 0) {
            long += 256
        }

        long += byte
    }

    return long
}

internal fun ByteBuilder.add(vararg byte: Byte) {
    byte.forEach {
        add(it)
    }
}

internal fun ByteBuilder.add(value: Long, len: Int, lsb: Boolean = false) {
    value.requirePositive()

    // Values that do not fit in len bytes saturate: 300 with len 1 becomes a single 0xFF.
    if (value.toDouble() >= Math.pow(256.0, len.toDouble())) {
        for (i in 0 until len) {
            add(0xFF.toByte())
        }

        return
    }

    // With lsb the low byte comes first: 0x0102 with len 3 gives 02 01 00, otherwise 00 01 02.
    if (lsb) {
        for (i in 0 until len) {
            add((value shr (i * 8)).toByte())
        }
    } else {
        for (i in len - 1 downTo 0) {
            add((value shr (i * 8)).toByte())
        }
    }
}

internal fun ByteBuilder.add(value: Int, lsb: Boolean = false) {
    add(value, value.byteSize(), lsb)
}

internal fun ByteBuilder.add(value: Int, len: Int, lsb: Boolean = false) {
    value.requirePositive()

    if (value.toDouble() >= Math.pow(256.0, len.toDouble())) {
        for (i in 0 until len) {
            add(0xFF.toByte())
        }

        return
    }

    if (lsb) {
        for (i in 0 until len) {
            add((value shr (i * 8)).toByte())
        }
    } else {
        for (i in len - 1 downTo 0) {
            add((value shr (i * 8)).toByte())
        }
    }
}

internal fun Int.toByteArray(lsb: Boolean = false): ByteArray {
    return toByteArray(byteSize(), lsb)
}

internal fun Int.toByteArray(len: Int, lsb: Boolean = false): ByteArray {
    requirePositive()

    if (this.toDouble() >= Math.pow(256.0, len.toDouble())) {
        return ByteArray(len) {
            0xFF.toByte()
        }
    }

    val array = ByteArray(len) {
        0
    }

    // Filling starts at the low-order end and stops once the value reaches zero, so unused
    // positions keep their zero.
    var currentIndex = when {
        lsb -> 0
        else -> len - 1
    }

    var value = this
    while (value != 0) {
        array[currentIndex] = value.toByte()
        if (lsb) {
            currentIndex++
        } else {
            currentIndex--
        }
        value = value shr 8
    }

    return array
}

internal fun Int.printFormat(): String = String.format(CASTLES_EMV_FORMAT_STRING, this)

@JvmName("printFormatOf")
internal fun printFormat(value: Int): String = value.printFormat()

internal fun MutableList<Byte>.addAll(array: ByteArray) {
    array.forEach {
        add(it)
    }
}

internal fun String.getCrcHash(): String {
    val checksum = CRC32()
    checksum.update(this.toByteArray(Charsets.UTF_8))
    // Long.toString(16) adds no zero padding, so a checksum below 0x10000000 yields fewer than
    // eight characters.
    return checksum.value.toString(16).uppercase(Locale.ROOT)
}

internal fun ChipTagHolder.printTags(logger: Logger) {
    posTags.forEach { (_, u) ->
        logger.d("TAG ${Hex.encode(u.id.toByteArray())}: ${u.textValue}")
    }
}

internal fun ChipTagHolder.tlvParse(data: ByteArray, dataLen: Int, logger: Logger) {
    val buffer = ImmutableByteBuffer.create(data)

    var currentIndex = 0
    // Each pass reads the tag, one length byte and that many value bytes: 9F 02 01 05 gives tag
    // 0x9F02 with value 05 and advances the index by 4.
    while (currentIndex < dataLen) {

        // Tag
        val tagLen = getTagLen(buffer, currentIndex, logger)
        val tag = Int.parseFromBytes(buffer, currentIndex, tagLen)!!
        currentIndex += tagLen

        // Length
        val length = Int.parseFromBytes(buffer, currentIndex, 1)!!
        currentIndex++

        // Data
        val tagVal = if (length > 0) {
            val bufferValue = buffer.slice(currentIndex, length)
            currentIndex += length

            // Tags marked ASCII in knownTags are decoded as UTF-8 and trimmed; all others become
            // hex text.
            if (CastlesConstants.knownTags[tag] == CastlesConstants.TagDataType.ASCII) {
                ChipTag.createAscii(
                    tag,
                    bufferValue.toArray().toString(Charsets.UTF_8).trim()
                )
            } else {
                ChipTag.createAsciiFromHex(tag, bufferValue)
            }
        } else {
            ChipTag.createAscii(tag, "")
        }

        put(tag, tagVal)
    }
}

/**
 * True only when every bit of matches is also set in this byte: 0x9F and 0x1F gives 0x1F, so true.
 */
internal fun Byte.isSet(matches: Byte): Boolean {
    return ((this.toInt() and matches.toInt()).toByte() == matches)
}

/**
 * A first byte with all five low bits set announces more tag bytes, and a following byte with its
 * top bit set announces one more; 9F 02 gives 2.
 */
private fun getTagLen(buffer: ImmutableByteBuffer, index: Int, logger: Logger): Int {
    // If it's not a special case, the tag len is 1
    if (!buffer[index].isSet(0b00011111)) {
        return 1
    }

    // If the tag has second byte's MSB not set, the tag length is 2
    if (!buffer[index + 1].isSet(0b10000000.toByte())) {
        return 2
    }

    // If the second byte has MSB set, but the third does not, the tag is 3 long, unless it's proprietary
    if (!buffer[index + 2].isSet(0b10000000.toByte())) {
        val bytes = buffer.slice(index, 2).toArray()
        val tagInt = Int.parseFromBytes(byteArray = bytes)
        // A three-byte pattern whose first two bytes form a tag in ProprietaryTags is still sized
        // as two bytes.
        return if (CastlesConstants.ProprietaryTags.contains(tagInt)) { 2 } else { 3 }
    }

    // All same-byte tags should be covered above, this means we have an invalid EMV tag
    logger.e("4-byte tag not supported")
    return 1
}

fun ByteArray?.toHexString(len: Int): String {
    if (this == null || this.isEmpty()) return ""

    val sb = StringBuffer()
    // Converts len bytes rather than the array size, padding values below 0x10 so each byte yields
    // two uppercase characters.
    for (i in 0 until len) {
        val v = this[i].toInt() and 0xFF
        if (v < 0x10) sb.append(0)
        sb.append(Integer.toHexString(v).uppercase(Locale.US))
    }
    return sb.toString()
}

internal fun ByteArray?.asciiBytesToString(): String {
    if (this == null || this.isEmpty()) return ""

    val sb = CharArray(this.size)
    for (i in this.indices) sb[i] = this[i].toInt().toChar()
    return String(sb)
}

internal fun Boolean.Companion.fromByte(b: Byte): Boolean {
    // Only exactly 1 counts as true; any other value, 2 included, is false.
    return b == (1).toByte()
}

internal fun Boolean.toByte(): Byte {
    return if (this) { 1 } else { 0 }
}

@JvmName("byteSizeOf")
internal fun byteSize(value: Int): Int = value.byteSize()

@JvmName("printTagsOf")
internal fun printTags(chipTags: ChipTagHolder, logger: Logger) = chipTags.printTags(logger)

@JvmName("tlvParseOf")
internal fun tlvParse(chipTags: ChipTagHolder, data: ByteArray, dataLen: Int, logger: Logger) = chipTags.tlvParse(data, dataLen, logger)

@JvmName("toHexStringOf")
fun toHexString(bytes: ByteArray?, len: Int): String = bytes.toHexString(len)

@JvmName("asciiBytesToStringOf")
internal fun asciiBytesToString(bytes: ByteArray?): String = bytes.asciiBytesToString()
