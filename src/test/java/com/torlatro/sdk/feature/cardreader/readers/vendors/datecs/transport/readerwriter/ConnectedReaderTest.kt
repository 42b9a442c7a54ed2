/*
 * Checks ConnectedReader joining two links to the same reader. Links are offered through update as
 * Available or NotAvailable, published in connections, and then used for I/O. Writes go to the USB
 * link while it is available and fall back to Bluetooth. Reads take whatever either link delivers,
 * and disconnect ends both.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import android.app.Application
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailability
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectedReaderTest {

    /** One link to the reader: what the reader sends is queued in [incoming]; writes are recorded. */
    private class Link(override val type: TransportType) : TransportReaderWriter {
        /**
         * Unbounded so the test can queue data without waiting for a read.
         */
        val incoming = Channel<ByteArray>(Channel.UNLIMITED)
        val written = mutableListOf<String>()
        /**
         * The connection reported to ConnectedReader, chosen by link type.
         */
        override val asConnection: ReaderConnection =
            if (type == TransportType.Bluetooth) ReaderConnection.Bluetooth else ReaderConnection.Usb(UsbDevice("/dev/bus/usb/1", 10793, 1))

        /**
         * Closing incoming makes later reads return null, as from a closed link.
         */
        override suspend fun disconnect() {
            incoming.close()
        }

        override suspend fun read(): ByteArray? = incoming.receiveCatching().getOrNull()

        /**
         * Records the write and reports success, since adding to a list returns true.
         */
        override suspend fun write(byteArray: ByteArray): Boolean = written.add(String(byteArray))
    }

    private val info = ReaderInfo("S123", ReaderModel.DatecsV3, ReaderColor.Ocean, "00:11:22:33:44:55")

    @Test
    fun writesTakeTheWiredLinkWhileItIsThereAndReadsComeFromEveryLink() = runBlocking {
        val reader = ConnectedReader(Dispatchers.IO, Job(), info)
        val bluetooth = Link(TransportType.Bluetooth)
        val usb = Link(TransportType.Usb)

        reader.update(ReaderWriterAvailability.Available(info, bluetooth))
        reader.update(ReaderWriterAvailability.Available(info, usb))
        // USB is listed first though Bluetooth was offered first, so the order follows link type,
        // not arrival.
        assertEquals(
            listOf(ReaderConnection.Usb(UsbDevice("/dev/bus/usb/1", 10793, 1)), ReaderConnection.Bluetooth),
            withTimeout(5_000) { reader.connections.first { it.size == 2 } },
        )
        // This write lands on usb only, as the assertions after the NotAvailable update show.
        assertEquals(true, reader.write("a".toByteArray()))

        bluetooth.incoming.send("from-bt".toByteArray())
        // Reads are served from both links; the timeouts fail the test if a link is not being
        // read.
        assertArrayEquals("from-bt".toByteArray(), withTimeout(5_000) { reader.read() })
        usb.incoming.send("from-usb".toByteArray())
        assertArrayEquals("from-usb".toByteArray(), withTimeout(5_000) { reader.read() })

        // With USB gone, the next write falls back to Bluetooth.
        reader.update(ReaderWriterAvailability.NotAvailable(info, usb))
        assertEquals(true, reader.write("b".toByteArray()))
        assertEquals(listOf("a"), usb.written)
        assertEquals(listOf("b"), bluetooth.written)

        reader.disconnect()
        // After disconnect, writes fail and read returns null instead of waiting.
        assertEquals(false, reader.write("c".toByteArray()))
        assertEquals(null, reader.read())
    }
}
