/*
 * Builds transports for a USB dock. The factory creates a generic ReaderTransportImpl typed as
 * Dock and run on the IO dispatcher, whose read and write lambdas call the UsbManager for the
 * given device. It wraps that transport in a DockReaderTransportImpl, which exposes it through the
 * DockReaderTransport interface.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportImpl
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

internal interface DockReaderTransport : ReaderTransport {

    fun interface Factory {

        fun create(usbDevice: UsbDevice): DockReaderTransport
    }

    class FactoryImpl(
        private val usbManager: UsbManager,
    ) : Factory {

        override fun create(
            usbDevice: UsbDevice,
        ): DockReaderTransport {
            return DockReaderTransportImpl(
                usbDevice = usbDevice,
                readerTransport = ReaderTransportImpl(
                    backgroundCoroutineContext = Dispatchers.IO,
                    type = TransportType.Dock,
                    readData  = { usbManager.read(usbDevice) },
                    writeData = { bytes -> usbManager.write(usbDevice, bytes) },
                ),
            )
        }
    }
}
