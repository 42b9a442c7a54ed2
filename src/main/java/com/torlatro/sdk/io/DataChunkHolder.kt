package com.torlatro.sdk.io

/**
 * Data chunk immutable wrapper of byte array.
 * Consuming code should treat this as immutable data, not reading out of the provided range.
 * Use this wrapper when different chunks are located within a single byte array for data separation.
 */
internal class DataChunkHolder(val data: ByteArray, val offset: Int = 0, override val size: Int = data.size) : DataChunk {
    /**
     * Indices are relative to offset. With offset 4, get(0) reads data[4] and copyOfRange(0, 2)
     * returns data[4..5].
     */
    override fun copyOfRange(fromIndex: Int, toIndex: Int) =
        data.copyOfRange(fromIndex + offset, offset + toIndex)

    override fun get(index: Int) = data[index + offset]

    override fun iterator() = data.drop(offset).take(size).iterator()

    override fun toString() = "0x${data.toHexString(offset, size)}"
}
