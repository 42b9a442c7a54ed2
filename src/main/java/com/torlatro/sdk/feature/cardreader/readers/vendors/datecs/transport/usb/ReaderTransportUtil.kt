/*
 * Declares operations for obtaining a reader transport, waiting for a USB device to attach,
 * disconnecting and checking whether multi-reader connections are enabled. Its create function
 * wires the implementation to concrete dependencies.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

internal interface ReaderTransportUtil {

    suspend fun getTransport(): ReaderTransport?

    suspend fun waitForUsbDeviceAttachment()

    suspend fun disconnect()

    fun isMultiReaderConnectionEnabled(): Boolean

    companion object {

        fun create(
            usbManager: UsbManager,
            bluetooth: Bluetooth,
            readerName: String,
            readerSerialNumber: String,
            btAddress: String,
        ): ReaderTransportUtil {
            // The same usbManager is passed both directly and, together with bluetooth, into the
            // ReaderTransportRepository, so the util and its repository share one USB manager. The
            // util is given Dispatchers.IO as its dispatcher.
            return ReaderTransportUtilImpl(
                ioDispatcher = Dispatchers.IO,
                usbManager = usbManager,
                transportRepository = ReaderTransportRepository.create(
                    usbManager = usbManager,
                    bluetooth = bluetooth,
                ),
                readerName = readerName,
                readerSerialNumber = readerSerialNumber,
                btAddress = btAddress,
            )
        }
    }
}
