/*
 * Runs bulk transfers to a USB reader: the factory wraps an opened platform connection and its
 * endpoints, a daemon thread polls the IN endpoint into a channel, writes run on the caller's
 * thread, and close stops polling and releases the device.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbEndpointWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbInterfaceWrapper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.concurrent.thread

/** The interface of a device that has both an IN and an OUT endpoint. */
data class ReadWriteEndpoints(
    val usbInterface: UsbInterfaceWrapper,
    val readEndpoint: UsbEndpointWrapper,
    val writeEndpoint: UsbEndpointWrapper,
)

/**
 * An open device: what it sends arrives in [dataChannel]; a write completes with its success.
 */
internal interface UsbDeviceConnection {
    val dataChannel: ReceiveChannel<ByteArray>

    fun write(data: ByteArray): Deferred<Boolean>

    fun close()
}

internal interface UsbDeviceConnectionFactory {
    fun create(
        usbDevice: UsbDevice,
        connection: UsbDeviceConnectionWrapper,
        endpoints: ReadWriteEndpoints,
    ): UsbDeviceConnection?
}

internal class UsbDeviceConnectionFactoryImpl : UsbDeviceConnectionFactory {
    override fun create(
        usbDevice: UsbDevice,
        connection: UsbDeviceConnectionWrapper,
        endpoints: ReadWriteEndpoints,
    ): UsbDeviceConnection = BulkUsbDeviceConnection(usbDevice, connection.connection, endpoints)
}

/**
 * Reads the IN endpoint on its own thread until closed or a transfer fails.
 */
private class BulkUsbDeviceConnection(
    usbDevice: UsbDevice,
    private val connection: android.hardware.usb.UsbDeviceConnection,
    private val endpoints: ReadWriteEndpoints,
) : UsbDeviceConnection {
    /**
     * Volatile so the read thread sees close set it to false.
     */
    @Volatile
    private var open = true

    override val dataChannel = Channel<ByteArray>(Channel.UNLIMITED)

    init {
        thread(name = "usb-read-${usbDevice.deviceName}", isDaemon = true) {
            val endpoint = endpoints.readEndpoint.endpoint
            // Sized to the endpoint's packet size but never under 64 bytes: 8 gives 64, 512 gives
            // 512.
            val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
            while (open) {
                // Blocks up to 500 ms; a zero or negative result while still open is simply polled
                // again.
                val read = connection.bulkTransfer(endpoint, buffer, buffer.size, READ_TIMEOUT_MS)
                // Copied to the byte count read because the buffer is reused on the next pass; the
                // unlimited channel refuses nothing until it is closed.
                if (read > 0) dataChannel.trySend(buffer.copyOf(read))
                else if (read < 0 && !open) break
            }
            dataChannel.close()
        }
    }

    /**
     * The transfer runs synchronously before the deferred is built, so it is already complete; it
     * is true only when every byte went out, e.g. 6 of 10 gives false.
     */
    override fun write(data: ByteArray): Deferred<Boolean> = CompletableDeferred(
        connection.bulkTransfer(endpoints.writeEndpoint.endpoint, data, data.size, WRITE_TIMEOUT_MS) == data.size
    )

    override fun close() {
        // Cleared first so that the read thread, once its current transfer returns, leaves the
        // loop instead of polling again.
        open = false
        connection.releaseInterface(endpoints.usbInterface.usbInterface)
        connection.close()
        // The read thread also closes the channel when its loop ends; a second close has no
        // effect.
        dataChannel.close()
    }

    companion object {
        private const val READ_TIMEOUT_MS = 500
        private const val WRITE_TIMEOUT_MS = 2_000
    }
}
