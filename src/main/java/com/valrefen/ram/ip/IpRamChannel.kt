/*
 * Adapts the shared RAM channel to a TCP/IP link: messages go straight to the output handler, and
 * each reply from the input handler arrives in handleMessage. Writing and reply handling share
 * messageWriteLock plus the wroteMessage and isDFSMessage state, so each reply is decoded against
 * the last message written.
 */
package com.valrefen.ram.ip

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamMessage
import com.valrefen.ram.comm.RamChannel
import com.valrefen.ram.parseFromBytes

class IpRamChannel(
    private val input: IpRamInputMessageHandler,
    private val out: IpRamOutputMessageHandler,
    writeTimeout: Long
) : RamChannel(input, out, writeTimeout) {
    private var ignoreNextResponse = false

    /**
     * Retries only when the output handler throws, at most three times, and false means every
     * attempt failed.
     */
    override fun writeMessage(message: RamMessage): Boolean {
        synchronized(messageWriteLock) {
            if (message is RamMessage.DataFileCommand) {
                isDFSMessage = true
            }
            // The flag applies to the next reply only and is cleared again if the write throws.
            input.ignoreLoggingOnNextMessage = message.skipLogging
            // Up to three attempts to write the message
            for (i in 0..2) {
                try {
                    wroteMessage = message
                    if (message !is RamMessage.Initialize) {
                        out.writeMessage(message)
                        return true
                    } else {
                        // Nothing is sent, and an empty reply is fed back so the Initialize path
                        // completes; the JVM lock is reentrant, so this nested call into
                        // handleMessage does not block.
                        logger.i("Initialize not applicable over TCP/IP")
                        handleMessage(ByteArray(0))
                        return true
                    }
                } catch (e: Exception) {
                    input.ignoreLoggingOnNextMessage = false
                    logger.e("Broken RamChannel", e)
                }
            }
            return false
        }
    }

    @Throws(PoiLibFailureException::class)
    override fun handleMessage(message: ByteArray) {
        // Discards exactly one reply after writeMessageIgnoreResponse, before any timestamp or
        // lock handling.
        if (ignoreNextResponse) {
            ignoreNextResponse = false
            return
        }
        if (handleTimeStamp(message)) {
            return
        }
        synchronized(messageWriteLock) {
            val buffer: ImmutableByteBuffer = ImmutableByteBuffer.create(message)

            if (wroteMessage is RamMessage.Initialize) handleInitialize()
            else if (isDFSMessage) handleDFS(buffer)
            else if (handleStandard(buffer)) return
            handleWroteMessage(buffer)
        }
    }

    override fun getResult(byteBuffer: ImmutableByteBuffer): Int = with(byteBuffer) {
        // The result is the last two bytes, e.g. offsets 4 and 5 of a 6-byte reply.
        return Int.parseFromBytes(this, size() - 2, 2)!!
    }

    override fun getDFSResult(byteBuffer: ImmutableByteBuffer): Int = with(byteBuffer) {
        return Int.parseFromBytes(this, 2, 2)!!
    }

    override fun getData(byteBuffer: ImmutableByteBuffer): ImmutableByteBuffer = with(byteBuffer)
    {
        // Replies of two bytes or fewer hold only the result, so the data is empty.
        if( size() > 2 )
        {
            return slice(0, size() - 2)
        }

        return ImmutableByteBuffer.create(byteArrayOf())
    }

    override fun getDFSData(byteBuffer: ImmutableByteBuffer): ImmutableByteBuffer = with(byteBuffer)
    {
        // DFS data starts at offset 4, past the result at offsets 2 and 3, and replies of four
        // bytes or fewer give empty data.
        if (size() > 4) {
            return slice(4, size() - 4)
        }

        return ImmutableByteBuffer.create(byteArrayOf())
    }

    fun writeMessageIgnoreResponse(message: RamMessage): Boolean {
        ignoreNextResponse = true
        return writeMessage(message)
    }
}
