/*
 * Gives callers a narrower view of the readers connected now, each with its connection. create
 * returns the shared ReaderTransportRepository instance, so this provider and the repository are
 * one object.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal interface ConnectedReaderInfoProvider {
    suspend fun getConnectedReaderInfoList(): List<ReaderWithConnection>

    companion object {
        fun create(usbManager: UsbManager, bluetooth: Bluetooth): ConnectedReaderInfoProvider {
            return ReaderTransportRepository.create(usbManager, bluetooth)
        }
    }
}
