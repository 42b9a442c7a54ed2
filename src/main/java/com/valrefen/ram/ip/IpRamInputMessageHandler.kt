/*
 * Splits the socket byte stream into messages, each framed by a two-byte big-endian length.
 * handleBytes walks the bytes read into readBuffer through a three-state machine, and
 * messageReadComplete delivers each finished message to the callbacks and resets that state for
 * the next frame.
 */
package com.valrefen.ram.ip

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ByteUtil
import com.valrefen.ram.comm.RamInputMessageHandler
import com.valrefen.ram.comm.RamMessageDebugLogger
import java.io.IOException
import java.io.InputStream

class IpRamInputMessageHandler(
    private val inputStream: InputStream,
    private val messageDebugLogger: RamMessageDebugLogger
) : RamInputMessageHandler(messageDebugLogger) {

    private enum class IpReadState {
        WaitLen, // we'll get the first length byte
        WaitLen2, // we'll get the second length byte
        ReadData // we'll get message data
    }

    private var readState: IpReadState = IpReadState.WaitLen

    private var messageLength = 0

    private var messageBytesRead = 0

    @Throws(IOException::class)
    override fun readIntoBuffer(): Int {
        return inputStream.read(readBuffer)
    }

    @Throws(IOException::class)
    override fun closeInternal() {
        inputStream.close()
    }

    @Throws(PoiLibFailureException::class)
    override fun handleBytes(len: Int) {
        for (i in 0 until len) {
            val b = readBuffer[i]
            when (readState) {
                IpReadState.WaitLen -> {
                    // The high byte comes first, so prefix bytes 0x01 0x02 give a length of 258.
                    messageLength = ((b.toInt() and 0xFF) shl 8)
                    readState = IpReadState.WaitLen2
                }
                IpReadState.WaitLen2 -> {
                    messageLength = messageLength or (b.toInt() and 0xFF)
                    readState = IpReadState.ReadData
                    // A zero-length frame has no data bytes, so it is delivered empty at once.
                    if (messageLength == 0)
                        messageReadComplete()
                }
                IpReadState.ReadData -> {
                    // Bytes past the buffer's capacity are counted but dropped, so an oversized
                    // message arrives cut short while framing stays aligned.
                    if (currentMessageLength < currentMessageBuffer.size) {
                        currentMessageBuffer[currentMessageLength++] = b
                    }
                    // A message is delivered once all bytes named by its length prefix are read,
                    // and the framing state then resets.
                    if (++messageBytesRead >= messageLength)
                        messageReadComplete()
                }
                else -> {} // do nothing
            }
        }
    }

    @Throws(PoiLibFailureException::class)
    private fun messageReadComplete()
    {
        val bs = ByteUtil.copy(currentMessageBuffer, currentMessageLength)

        // Suppressed logging covers only this one message, because the flag is cleared just after
        // the callback.
        if (!ignoreLoggingOnNextMessage)
            messageDebugLogger.logDebugMessage(bs)

        // A copy is passed because the shared buffer is reused for the next frame.
        callbacks.handleMessage(bs)
        ignoreLoggingOnNextMessage = false
        currentMessageLength = 0
        readState = IpReadState.WaitLen
        messageLength = 0
        messageBytesRead = 0
    }

}
