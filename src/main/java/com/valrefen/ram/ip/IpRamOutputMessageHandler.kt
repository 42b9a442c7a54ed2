/*
 * Writes each RAM message to the socket as one frame, its buffer prefixed by a two-byte big-endian
 * length; a 3-byte payload, for example, goes out as 00 03 followed by the payload.
 * Acknowledgements are never sent over this link.
 */
package com.valrefen.ram.ip

import com.valrefen.ram.RamMessage
import com.valrefen.ram.comm.RamMessageDebugLogger
import com.valrefen.ram.comm.RamOutputMessageHandler
import java.io.IOException
import java.io.OutputStream

class IpRamOutputMessageHandler(
    private val out: OutputStream,
    private val messageDebugLogger: RamMessageDebugLogger?
) : RamOutputMessageHandler(out, messageDebugLogger) {

    @Throws(IOException::class)
    override fun writeMessage(message: RamMessage?)
    {
        require(message != null) { "Cannot have null arguments for writeMessage!" }
        val bs = appendLengthBytes(message.buffer)

        // The limit counts the two prefix bytes, so frames above 8190 bytes are rejected before
        // anything is written.
        if( bs.size > 1024 * 8 - 2 )
        {
            throw IllegalArgumentException("Payload exceeds max message size (64Kb)!")
        }

        out.write(bs, 0, bs.size)
        if (messageDebugLogger != null && !message.skipLogging && bs.count() != 0)
            messageDebugLogger.log(message)
    }

    override fun writeAck(sequence: RamOutputMessageHandler.MessageSequence, skipLogging: Boolean) {}

    // Prefixes the payload with its length as two big-endian bytes
    private fun appendLengthBytes(bytes: ByteArray): ByteArray {
        val length: Int = bytes.size

        // toByte keeps the low 8 bits, so each shift yields one length byte.
        return byteArrayOf((length shr 8).toByte(), length.toByte()) + bytes
    }

}
