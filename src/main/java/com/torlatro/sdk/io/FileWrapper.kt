package com.torlatro.sdk.io

import java.io.Closeable
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.WritableByteChannel

/** A file or directory path. */
internal interface FileWrapper {
    val path: String
    val lastModified: Long
    val exists: Boolean

    fun concat(child: String): FileWrapper
    fun delete()
    fun listFiles(): List<FileWrapper>
    fun makeDirs()
    fun toFile(): File
}

/** Random access reads and writes on one file. */
internal interface FileWriter : Closeable {
    val pointer: Long
    val length: Long

    fun readByte(): Byte
    fun readLong(): Long
    fun seek(pointer: Long)
    fun setLength(value: Long)
    fun write(value: Byte)
    fun write(value: Long)
    fun write(value: ByteArray, offset: Int, size: Int)
    fun getChannel(): WritableFileChannel
}

/** A file channel that can copy a range of itself into another. */
internal interface WritableFileChannel : WritableByteChannel {
    val length: Long

    fun seek(pos: Long)
    fun transferTo(channel: WritableFileChannel, pos: Long, count: Long)

    companion object {
        fun create(channel: FileChannel): WritableFileChannel = WritableFileChannelImpl(channel)
    }
}
