/*
 * Converts non-negative integers to and from byte sequences, hashes strings, encodes booleans as
 * bytes, and writes chip tag data into a ByteBuilder. Writers take an explicit width, or the
 * smallest width from byteSize, and write all 0xFF bytes when a value does not fit that width.
 * Readers read bytes most significant first, treat each byte as unsigned, and return null when the
 * requested range falls outside the buffer.
 */
package com.valrefen.ram

import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.pow

/**
 * Gives the fewest bytes that hold the value: each 8 leading zero bits is one unused high byte, so
 * 300 (23 leading zeros) gives 4 - 2 = 2, and zero still needs 1.
 */
internal fun Int.byteSize(): Int {
    require(this >= 0) { "Can't convert negative Int to ByteArray" }
    if (this == 0) return 1
    return 4 - Integer.numberOfLeadingZeros(this) / 8
}

internal fun MutableList<Byte>.addAll(array: ByteArray) {
    array.forEach { add(it) }
}

/**
 * Returns the CRC32 of the UTF-8 bytes as uppercase hex with no zero padding, so results can be
 * shorter than 8 characters.
 */
internal fun String.getCrcHash() = CRC32().let { crc ->
    crc.update(toByteArray(Charsets.UTF_8))
    crc.value.toString(16).uppercase(Locale.ROOT)
}

/**
 * Only exactly 1 is true; 0, 2 or any other byte gives false.
 */
internal fun Boolean.Companion.fromByte(value: Byte): Boolean {
    return value == 1.toByte()
}

internal fun Boolean.toByte(): Byte {
    return if (this) 0x01.toByte() else 0x00.toByte()
}

fun Int.Companion.parseFromBytes(byteArray: ByteArray): Int? {
    val buffer = ImmutableByteBuffer.create(byteArray)!!
    return Int.parseFromBytes(buffer, 0, buffer.size())
}

/**
 * Reads big-endian: bytes 0x01, 0xFF give (1 shl 8) + 255 = 511. Adding 256 turns a signed byte
 * such as -1 into 255. With len over 4, the earliest bytes are shifted out of the Int.
 */
fun Int.Companion.parseFromBytes(byteArray: ImmutableByteBuffer, start: Int, len: Int): Int? {
    if (len < 1 || start + len > byteArray.size()) return null
    var value = 0
    for (i in 0 until len) {
        value = value shl 8
        val next = byteArray[start + i]
        if (next < 0) {
            value += next + 256
        } else {
            value += next
        }
    }
    return value
}

/**
 * Same as the Int reader, but the Long accumulator holds up to 8 bytes before earlier bytes shift
 * out.
 */
fun Long.Companion.parseFromBytes(byteArray: ImmutableByteBuffer, start: Int, len: Int): Long? {
    if (len < 1 || start + len > byteArray.size()) return null
    var value = 0L
    for (i in 0 until len) {
        value = value shl 8
        val next = byteArray[start + i]
        if (next < 0) {
            value += next + 256
        } else {
            value += next
        }
    }
    return value
}

fun ByteBuilder.add(vararg bytes: Byte) {
    bytes.forEach(::add)
}

fun ByteBuilder.add(value: Int, lsb: Boolean = false) {
    add(value, value.byteSize(), lsb)
}

/**
 * Writes exactly len bytes, with the low byte first when lsb is set: 0x0102 at len 2 gives 02 01,
 * or 01 02 without lsb. A value too big for len is written as len 0xFF bytes, so 300 at len 1
 * gives FF.
 */
fun ByteBuilder.add(value: Int, len: Int, lsb: Boolean = false) {
    require(value >= 0) { "Can't convert negative Int to ByteArray" }
    // The limit is compared as a Double so that 256^len cannot overflow an Int when len is 4 or
    // more.
    if (value.toDouble() >= 256.0.pow(len)) {
        repeat(len) {
            add(255.toByte())
        }
    } else if (lsb) {
        for (i in 0 until len) {
            add((value shr(i*8)).toByte())
        }
    } else {
        for (i in len - 1 downTo 0) {
            add((value shr(i*8)).toByte())
        }
    }
}

fun ByteBuilder.add(value: Long, len: Int, lsb: Boolean = false) {
    require(value >= 0) { "Can't convert negative Long to ByteArray" }
    if (value.toDouble() >= 256.0.pow(len)) {
        repeat(len) {
            // Goes through the Int overload with its minimal width, so each repeat adds one 0xFF
            // byte.
            add(255)
        }
    } else if (lsb) {
        for (i in 0 until len) {
            add((value shr(i*8)).toByte())
        }
    } else {
        for (i in len - 1 downTo 0) {
            add((value shr(i*8)).toByte())
        }
    }
}

/**
 * Writes each non-null tag as id, a one-byte length, then its value bytes; null tags are skipped,
 * and a length over 255 is written as FF.
 */
fun ByteBuilder.add(chipData: RamMessage.ChipData) {
    chipData.forEach { tag ->
        if(tag == null) return@forEach

        add(tag.id)
        add(tag.value.size, 1)
        add(tag.value)
    }
}

fun Int.toByteArray(lsb: Boolean = false): ByteArray {
    return toByteArray(byteSize(), lsb)
}

/**
 * Fills from the last index (big-endian) or from index 0 (lsb) and stops once the value is used
 * up, so unused positions stay 0x00: 0x0102 at len 3 gives 00 01 02.
 */
fun Int.toByteArray(len: Int, lsb: Boolean = false): ByteArray {
    require(this >= 0) { "Can't convert negative Int to ByteArray" }
    if (this.toDouble() >= 256.0.pow(len)) return ByteArray(len) { 0xFF.toByte() }
    val array = ByteArray(len) { 0x00.toByte() }
    var byte = if (lsb) 0 else array.size - 1
    var value = this
    while (value != 0) {
        array[byte] = value.toByte()
        if (lsb) {
            byte++
        } else {
            byte--
        }
        value = value shr 8
    }
    return array
}
