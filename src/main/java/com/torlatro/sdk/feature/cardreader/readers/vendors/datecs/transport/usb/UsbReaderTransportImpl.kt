/*
 * Passes every transport call through to the wrapped transport for a reader on a USB device,
 * except close and toString.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

/**
 * A reader on a USB cable; closing the transport also closes the device.
 */
internal class UsbReaderTransportImpl(
    private val usbManager: UsbManager,
    private val usbDevice: UsbDevice,
    private val readerTransport: ReaderTransport,
) : UsbReaderTransport, ReaderTransport by readerTransport {

    override suspend fun close() {
        readerTransport.close()
        // Released only after the wrapped transport has closed.
        usbManager.close(usbDevice)
    }

    /**
     * Names the USB device, to tell readers apart in logs.
     */
    override fun toString(): String = "UsbReaderTransport[${usbDevice.deviceName}]"
}
