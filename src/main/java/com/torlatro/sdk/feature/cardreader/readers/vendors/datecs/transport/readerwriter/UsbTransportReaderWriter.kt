/*
 * Adapts one USB device to the TransportReaderWriter contract by routing its reads, writes and
 * close through the shared UsbManager. It also describes the device as a USB reader connection.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal class UsbTransportReaderWriter(private val usbManager: UsbManager, private val usbDevice: UsbDevice, ) :
    TransportReaderWriter {

    override val type = TransportType.Usb

    override suspend fun disconnect() {
        usbManager.close(usbDevice)
    }

    override suspend fun read() = usbManager.read(usbDevice)

    override suspend fun write(byteArray: ByteArray) =
        usbManager.write(usbDevice, byteArray)

    /**
     * Builds a new ReaderConnection.Usb on each access, always wrapping the same device.
     */
    override val asConnection: ReaderConnection
        get() = ReaderConnection.Usb(usbDevice)
}
