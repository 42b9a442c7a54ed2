/*
 * Runs ReaderTransport over an in-memory link. The transport reads from toApp and writes through
 * reader, which parses frames and answers only the device-info command. The test checks that a
 * reply goes to the command that asked for it rather than out as an event, and that other frames
 * become events. It also checks that an unanswered command times out and that the end of input
 * marks the link disconnected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.app.Application
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Commands over a link to a reader stand-in that answers the frames it receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderTransportTest {

    /**
     * Bytes the reader side sends; unbounded so sending never suspends while the transport is not
     * reading.
     */
    private val toApp = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Gathers the transport's writes and yields whole frames.
     */
    private val fromApp = FrameReader()

    /** The reader: answers device info, in pieces and after some noise; ignores anything else. */
    private suspend fun reader(bytes: ByteArray): Boolean {
        // Only command 0x99 gets a reply, which repeats the request's sequence number so the
        // transport can match it.
        fromApp.add(bytes).filter { it.command == 0x99.toShort() }.forEach { request ->
            val info = tlv(0xC3, "S123".toByteArray()) + tlv(0xC2, "zalsaVel Card Reader Three".toByteArray()) +
                tlv(0xCC, byteArrayOf(3)) + tlv(0xD3, byteArrayOf(0, 0x11, 0x22, 0x33, 0x44, 0x55))
            val reply = CroneCommand(0x99.toShort(), 0x0101, info, request.sequence).toFrame()
            // Two extra bytes before the reply and a split after byte 5 make the transport skip
            // leading bytes and join a frame across two reads.
            toApp.send(byteArrayOf(0x7F, 0x00) + reply.copyOfRange(0, 5))
            toApp.send(reply.copyOfRange(5, reply.size))
        }
        return true
    }

    /**
     * One tag byte, one length byte, then the value; a length above 255 would be cut short by
     * toByte.
     */
    private fun tlv(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value

    @Test
    fun repliesAreMatchedToTheirCommandAndTheRestAreEvents() = runBlocking {
        val transport = ReaderTransport.FactoryImpl().create(TransportType.Usb, { toApp.receiveCatching().getOrNull() }, ::reader)
        // Started undispatched so the collector is already waiting before any frame is sent; the
        // timeout keeps the test from hanging if no event comes.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { transport.events.first() } }

        assertEquals(
            ReaderInfo("S123", ReaderModel.DatecsV3, ReaderColor.Ocean, "00:11:22:33:44:55"),
            transport.getReaderInfo(5_000),
        )

        val cardInserted = CroneCommand(0x0D.toShort(), 0x0001, byteArrayOf(1)).toFrame()
        val corrupted = cardInserted.copyOf().also { it[it.lastIndex] = (it.last() + 1).toByte() }
        toApp.send(corrupted + cardInserted)
        // The first event is the 0x0D frame, so the 0x99 reply went only to getReaderInfo.
        assertEquals(0x0D.toShort(), event.await().command)

        // The reader ignores this command, so after 200 ms send returns Timeout.
        assertTrue(transport.send(CommandBuilder(1, 0x1FE).build(), 200) is Send.Timeout)

        // Closing the channel makes the read lambda return null, which the transport takes as the
        // link ending.
        toApp.close()
        withTimeout(5_000) { transport.connectedState.first { !it } }
        transport.close()
    }
}
