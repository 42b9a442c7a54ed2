/*
 * Frames RamMessage payloads onto an OutputStream and writes single-byte ACKs. writeMessage builds
 * STX, two length bytes, a sequence byte, the payload, an LRC and ETX into a reused 8 KiB buffer,
 * escaping low bytes as it goes. It then logs the message and advances the sequence. The offset
 * field is shared with addEscapedByte, so calls on one instance must not overlap.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.ram.RamMessage
import com.valrefen.ram.toByteArray
import java.io.IOException
import java.io.OutputStream

open class RamOutputMessageHandler (
    private val out: OutputStream,
    private var messageDebugLogger: RamMessageDebugLogger?
        ) : AutoCloseable {

    companion object {
        private const val MAX_HEARTBEATS_UNTIL_LOG = 10
        private val ACK0_MESSAGE = byteArrayOf(0x06)
        private val ACK1_MESSAGE = byteArrayOf(0x05)
        private val NAK_MESSAGE = byteArrayOf(0x15)
    }

    private var heartbeatsSinceLastLog = 0
    private var offset = 0
    /**
     * Sequence byte for the next frame: reset to Setup by Initialize, then alternating Odd and
     * Even.
     */
    private var sendSequence = MessageSequence.Odd
    private val buffer: ByteArray = ByteArray(8 * 1024)

    fun setLogger(logger: Logger) {
        messageDebugLogger!!.setLogger(logger)
    }

    fun setDebugLogger(logger: RamMessageDebugLogger) {
        this.messageDebugLogger = logger
    }

    @Throws(IOException::class)
    open fun writeMessage(message: RamMessage?) {

        if (message == null) {
            throw IllegalArgumentException("Cannot have null arguments for writeMessage!")
        }

        val messageBytes = message.buffer
        // Payloads of up to 8190 bytes are accepted.
        if (messageBytes.size > 8190) {
            throw IllegalArgumentException("Payload exceeds max message size (64Kb)!")
        }
        // Worst case every byte between STX and ETX is escaped to two bytes.
        val maxFrameSize = 2 * (messageBytes.size + 4) + 2
        // 2 * (n + 4) + 2 exceeds 8192 once n is above 4091, so larger payloads get a fresh array;
        // for example 5000 bytes gives 10010.
        val buffer = if (maxFrameSize > this.buffer.size) ByteArray(maxFrameSize) else this.buffer

        if (message is RamMessage.Initialize) {
            sendSequence = MessageSequence.Setup
        }

        val payloadLen = messageBytes.size + 2 // +2 for the sequence and LRC bytes
        // Counts payload, sequence and LRC, so a 10-byte payload encodes 12.
        val lenBytes = payloadLen.toByteArray(2)

        offset = 0
        buffer[offset++] = 0x02 //STX
        // Seeding with the STX value folds STX into the XOR; ETX is never included.
        var runningLrc: Byte = 0x02
        for (b: Byte in lenBytes) {
            runningLrc = addEscapedByte(buffer, b, runningLrc)
        }

        runningLrc = addEscapedByte(buffer, sendSequence.byte, runningLrc) // Sequence
        for (b: Byte in messageBytes) {
            runningLrc = addEscapedByte(buffer, b, runningLrc)
        }

        // The LRC byte is escaped like any other, and the returned value is discarded.
        addEscapedByte(buffer, runningLrc, runningLrc) // LRC
        buffer[offset++] = 0x03 //ETX
        // Only the filled part of the buffer is written, never the whole array.
        out.write(buffer, 0, offset)

        // Hide certain messages
        if (messageDebugLogger != null && !message.skipLogging
            && (!messageBytes.isEmpty())) {
            messageDebugLogger!!.log(message)
        }

        // Increment sequencing
        when (sendSequence) {
            MessageSequence.Odd -> sendSequence = MessageSequence.Even
            // After Initialize the bytes run Setup, Odd, Even, Odd, and so on.
            MessageSequence.Even, MessageSequence.Setup -> sendSequence = MessageSequence.Odd
        }

    }

    // Bytes 0x00-0x07 are escaped as 0x07 followed by the byte + 0x20
    private fun addEscapedByte(framebuf: ByteArray, b: Byte, lrc: Byte): Byte {
        // Byte is signed, so 0x80 to 0xFF are negative and pass through unescaped; 0x05 becomes 07
        // 25.
        if (b >= 0x00 && b < 0x08) {
            framebuf[offset++] = 0x07
            framebuf[offset++] = ((b + 0x20) and 0xff).toByte()
        } else {
            framebuf[offset++] = b
        }

        // The XOR uses the unescaped byte, so escaping does not change the LRC.
        return (lrc.toInt() xor b.toInt()).toByte()
    }

    enum class MessageSequence(val byte : Byte) {
        Setup(0xFE.toByte()), Odd(0xFB.toByte()), Even(0xFA.toByte());

        companion object {
            @JvmStatic
            fun parse(controlByte: Byte): MessageSequence {
                return when (controlByte) {
                    Setup.byte -> Setup
                    Odd.byte -> Odd
                    Even.byte -> Even
                    else -> throw IllegalArgumentException("Unknown message sequence identifier")
                }
            }
        }
    }

    @Throws(IOException::class)
    open fun writeAck(sequence: MessageSequence, skipLogging: Boolean = false) {
        var sentAck0 = true

        // Setup and Even are answered with ACK0 (0x06), and Odd with ACK1 (0x05).
        when (sequence) {
            MessageSequence.Setup -> {
                out.write(ACK0_MESSAGE)
            }
            MessageSequence.Odd -> {
                out.write(ACK1_MESSAGE)
                sentAck0 = false
            }
            MessageSequence.Even -> {
                out.write(ACK0_MESSAGE)
            }
        }

        if (!skipLogging) {
            // A debug logger must be set unless skipLogging is true, or the !! throws.
            messageDebugLogger!!.log(LogLevel.DEBUG, "Sent ACK" + if (sentAck0) "0" else "1")
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // Closing the handler also closes the underlying stream.
        out.close()
    }

}
