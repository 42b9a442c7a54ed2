/*
 * Adapts a RandomAccessFile opened in read-write mode to the FileWriter interface, forwarding
 * reads, writes, seeks and length changes to it. Every member except close opens the file on first
 * use, so even reading pointer or length creates it.
 */
package com.torlatro.sdk.io

import java.io.File
import java.io.RandomAccessFile

internal class FileWriterImpl(file: File) : FileWriter {
    // Opened on first access so that closing an unused writer touches no file
    private val raf = lazy { RandomAccessFile(file, "rw") }

    override fun readByte() = raf.value.readByte()

    override fun readLong() = raf.value.readLong()

    override fun seek(pointer: Long) = raf.value.seek(pointer)

    override fun setLength(value: Long) = raf.value.setLength(value)

    override fun write(value: Byte) = raf.value.writeByte(value.toInt())

    override fun write(value: Long) = raf.value.writeLong(value)

    override fun write(value: ByteArray, offset: Int, size: Int) = raf.value.write(value, offset, size)

    override fun close() {
        if (raf.isInitialized()) {
            raf.value.close()
        }
    }

    override val pointer: Long
        get() = raf.value.filePointer

    override val length: Long
        get() = raf.value.length()

    /**
     * The channel shares its position with this writer, so a seek through either moves both.
     */
    override fun getChannel() =
        WritableFileChannel.create(raf.value.channel)
}
