/*
 * Adapts one USB device reached through a dock to the reader-writer contract. Disconnect, read and
 * write all go to the shared UsbManager for that device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal class DockUsbTransportReaderWriter(
    private val usbManager: UsbManager,
    private val usbDevice: UsbDevice,
) : TransportReaderWriter {
    override val type: TransportType
        get() = TransportType.Dock

    override suspend fun disconnect() {
        usbManager.close(usbDevice)
    }

    /**
     * The same UsbDevice is wrapped as Dock rather than Usb, so callers can tell a docked link
     * apart from a plain USB link.
     */
    override val asConnection: ReaderConnection
        get() = ReaderConnection.Dock(usbDevice)

    /**
     * Passes through whatever UsbManager yields for this device, including null.
     */
    override suspend fun read(): ByteArray? = usbManager.read(usbDevice)

    override suspend fun write(byteArray: ByteArray): Boolean =
        usbManager.write(usbDevice, byteArray)
}
