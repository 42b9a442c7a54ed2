package com.torlatro.sdk.io

/**
 * A read-only range of bytes.
 */
interface DataChunk : Iterable<Byte> {
    val size: Int

    operator fun get(index: Int): Byte

    fun copyOfRange(fromIndex: Int, toIndex: Int): ByteArray

    companion object {
        fun wrap(data: ByteArray): DataChunk = DataChunkHolder(data)
    }
}

/** The chunk's bytes as a new array. */
fun DataChunk.copyOfRange(): ByteArray = copyOfRange(0, size)

fun ByteArray.toHexString(offset: Int = 0, size: Int = this.size - offset): String =
    buildString(size * 2) {
        for (i in offset until offset + size) append("%02x".format(this@toHexString[i]))
    }
