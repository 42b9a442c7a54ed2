/*
 * Adapts a FileChannel to WritableFileChannel and WritableByteChannel, with seek setting where
 * write stores bytes next.
 */
package com.torlatro.sdk.io

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.WritableByteChannel

internal class WritableFileChannelImpl(private val fileChannel: FileChannel) : WritableFileChannel, WritableByteChannel {
    override val length: Long
        get() = fileChannel.size()

    override fun seek(pos: Long) {
        fileChannel.position(pos)
    }

    override fun close() = fileChannel.close()

    override fun isOpen() = fileChannel.isOpen

    /**
     * Reads from the absolute position pos and leaves this channel's position unchanged.
     */
    override fun transferTo(channel: WritableFileChannel, pos: Long, count: Long) {
        fileChannel.transferTo(pos, count, channel)
    }

    override fun write(src: ByteBuffer) = fileChannel.write(src)
}
