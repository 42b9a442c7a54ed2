/*
 * Defines a USB reader transport and a factory that builds one per device. The factory wraps a
 * generic ReaderTransportImpl whose reads and writes go through the UsbManager for that device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportImpl
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

internal interface UsbReaderTransport : ReaderTransport {
    fun interface Factory {
        fun create(usbDevice: UsbDevice): UsbReaderTransport
    }

    class FactoryImpl(private val usbManager: UsbManager) : Factory {
        override fun create(usbDevice: UsbDevice): UsbReaderTransport {
            // The lambdas capture usbDevice, so each transport reads from and writes to only its
            // own device, on the IO dispatcher.
            val transport = ReaderTransportImpl(
                Dispatchers.IO,
                TransportType.Usb,
                { usbManager.read(usbDevice) },
                { usbManager.write(usbDevice, it) },
            )
            // The same manager and device are passed along with the inner transport.
            return UsbReaderTransportImpl(usbManager, usbDevice, transport)
        }
    }
}
