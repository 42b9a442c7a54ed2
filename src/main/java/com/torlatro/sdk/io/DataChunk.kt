/*
 * Declares the read-only byte view, a wrapper factory for arrays, and a helper that turns a byte
 * range into lowercase hex.
 */
package com.torlatro.sdk.io

/**
 * A read-only range of bytes.
 */
interface DataChunk : Iterable<Byte> {
    val size: Int

    operator fun get(index: Int): Byte

    fun copyOfRange(fromIndex: Int = 0, toIndex: Int = size): ByteArray

    companion object {
        fun wrap(data: ByteArray): DataChunk = DataChunkHolder(data)
    }
}

fun ByteArray.toHexString(offset: Int = 0, size: Int = this.size - offset): String =
    buildString(size * 2) {
        // Each byte becomes two lowercase digits; %02x formats a Byte as unsigned, so -1 gives
        // "ff" and 10 gives "0a".
        for (i in offset until offset + size) append("%02x".format(this@toHexString[i]))
    }
