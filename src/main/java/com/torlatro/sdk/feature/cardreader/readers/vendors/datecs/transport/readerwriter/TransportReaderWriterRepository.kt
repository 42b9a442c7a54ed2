/*
 * Gives a per-serial-number view of reader links and routes reads, writes, CN/PW access and
 * disconnects by serial number. The companion builds one shared implementation on Dispatchers.IO.
 * That implementation is fed by a Bluetooth and a USB availability repository, which share one
 * reader-writer factory, plus a Bluetooth connection-requests repository. Callers must handle a
 * null result when the feature is off.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothReaderWriterAvailabilityRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.usb.UsbReaderWriterAvailabilityRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

internal interface TransportReaderWriterRepository {
    /**
     * Keyed by serial number, so each reader appears at most once, however many links it has.
     */
    val connections: StateFlow<Map<String, ReaderWithConnection>>
    suspend fun write(serialNumber: String, data: ByteArray): Boolean
    suspend fun read(serialNumber: String): ByteArray?
    suspend fun disconnectFromDock(serialNumber: String)
    suspend fun disconnect(serialNumber: String)

    suspend fun readCn(serialNumber: String): ByteArray?

    suspend fun readPw(serialNumber: String): ByteArray?
    suspend fun writeCn(serialNumber: String, data: ByteArray): Boolean

    companion object {
        /**
         * Cached instance, read and written only inside the synchronized create, so concurrent
         * callers end up with the same object.
         */
        private var repository: TransportReaderWriterRepository? = null

        @Synchronized
        fun create(
            usbManager: UsbManager,
            bluetooth: Bluetooth,
            featureEnabled: Boolean
        ): TransportReaderWriterRepository? {
            // Returns null before anything is built or cached, so a later call with the feature on
            // can still create the instance.
            if (!featureEnabled) return null

            // The factory and availability repositories below are built on every enabled call.
            // Only those from the first enabled call feed the cached instance.
            val factory = TransportReaderWriter.FactoryImpl(usbManager)

            val bluetoothReaderWriterAvailabilityRepository =
                BluetoothReaderWriterAvailabilityRepository.create(
                    bluetooth = bluetooth,
                    readerWriterFactory = factory,
                )
            val usbReaderWriterAvailabilityRepository = UsbReaderWriterAvailabilityRepository.create(
                usbManager = usbManager,
                readerWriterFactory = factory,
            )

            // Returns the cached instance if there is one; otherwise it builds, stores and returns
            // a new one. Later calls' usbManager and bluetooth arguments therefore have no effect
            // on it.
            return repository ?: TransportReaderWriterRepositoryImpl(
                ioDispatcher = Dispatchers.IO,
                availabilityRepositories = listOf(
                    bluetoothReaderWriterAvailabilityRepository,
                    usbReaderWriterAvailabilityRepository
                ),
                bluetoothConnectionRequestsRepository = BluetoothConnectionRequestsRepository.create(),
            ).also {
                repository = it
            }
        }
    }
}
