/*
 * Exposes the shared source of reader transports: those connected now, a map of multi-connection
 * transports, and calls to request, cancel or drop connections. create builds one process-wide
 * ReaderTransportRepositoryImpl and hands the same object to every caller. At creation it reads
 * whether multi-reader connection is enabled. It always wires the USB and dock factories, and adds
 * the multi-reader and Bluetooth request parts only when these can be built.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.multi.MultiReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.DockReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.UsbReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

internal interface ReaderTransportRepository : ConnectedReaderInfoProvider {
    val isMultiReaderConnectionEnabled: Boolean

    val multiConnectionTransports: StateFlow<Map<String, TransportWithReaderInfo>>

    suspend fun getTransports(): List<TransportWithReaderInfo>

    suspend fun requestBluetoothConnection(address: String)

    suspend fun disconnect(serialNumber: String)

    suspend fun cancelBluetoothConnection(address: String)

    companion object {
        // Read and written only inside create, under the lock that @Synchronized takes.
        private var instance: ReaderTransportRepository? = null

        @Synchronized
        fun create(usbManager: UsbManager, bluetooth: Bluetooth): ReaderTransportRepository {
            // Later calls return the first instance and ignore their usbManager and bluetooth
            // arguments.
            if (instance != null) {
                return requireNotNull(instance)
            }

            val usbFeatureManager = UsbFeatureManager.create()
            // The flag is read once, so a later change to multiConnectionFeature doesn't reach the
            // instance.
            val multiConnectionEnabled = usbFeatureManager.multiConnectionFeature.value

            val transportReaderWriterRepository = TransportReaderWriterRepository.create(
                usbManager = usbManager,
                bluetooth = bluetooth,
                featureEnabled = multiConnectionEnabled,
            )

            // TransportReaderWriterRepository.create may return null, and then no multi-reader
            // transports can be made.
            val multiReaderTransportFactory = transportReaderWriterRepository?.let {
                MultiReaderTransport.FactoryImpl(readerWriterRepository = it)
            }

            val bluetoothConnectionRequestsRepository = if (multiConnectionEnabled) {
                BluetoothConnectionRequestsRepository.create()
            } else {
                null
            }

            instance = ReaderTransportRepositoryImpl(
                ioDispatcher = Dispatchers.IO,
                usbFeatureManager = usbFeatureManager,
                usbManager = usbManager,
                usbReaderTransportFactory = UsbReaderTransport.FactoryImpl(usbManager),
                dockReaderTransportFactory = DockReaderTransport.FactoryImpl(usbManager),
                multiReaderTransportFactory = multiReaderTransportFactory,
                transportReaderWriterRepository = transportReaderWriterRepository,
                bluetoothConnectionRequestsRepository = bluetoothConnectionRequestsRepository,
                isMultiReaderConnectionEnabled = multiConnectionEnabled,
            )

            return requireNotNull(instance)
        }
    }
}
