/*
 * Finds the transport for one reader, choosing between two modes by the repository's multi-reader
 * flag. In single mode it scans the repository's current transports once. In multi mode it first
 * requests a Bluetooth connection to btAddress, then suspends until an emitted map holds a
 * matching serial number. disconnect cancels that Bluetooth request and, when a serial number is
 * known, also disconnects it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

internal class ReaderTransportUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val transportRepository: ReaderTransportRepository,
    private val readerName: String,
    private val readerSerialNumber: String?,
    private val btAddress: String,
) : ReaderTransportUtil {
    private val logger = Log.get("ReaderTransportUtil")

    // Without a known serial number, the reader is matched by a serial number ending in its name
    private fun doesSerialNumberMatch(serialNumber: String?) =
        if (serialNumber == null) {
            false
        } else {
            // With readerSerialNumber "A1", only "A1" matches; with it null and readerName "R7",
            // "X-R7" matches but "R7X" does not.
            readerSerialNumber?.let { serialNumber == it } ?: serialNumber.endsWith(readerName)
        }

    override suspend fun getTransport(): ReaderTransport? =
        if (!transportRepository.isMultiReaderConnectionEnabled) {
            // Nothing waits here: if no transport matches yet, the result is null.
            transportRepository.getTransports()
                .firstOrNull { doesSerialNumberMatch(it.readerWithConnection.info.serialNumber) }?.transport
        } else {
            logger.d("Connecting to multi reader connection")
            // The connection is requested before collecting, so the emission carrying this reader
            // can arrive.
            transportRepository.requestBluetoothConnection(btAddress)
            transportRepository.multiConnectionTransports
                .mapNotNull {
                    // mapNotNull drops maps without a matching key, so first() keeps suspending
                    // until one arrives; if several keys match, the first in the map's iteration
                    // order wins.
                    val serialNumber = it.keys.firstOrNull(::doesSerialNumberMatch)
                    serialNumber?.let { serial -> it.getValue(serial).transport }
                }
                .first()
                .also { logger.d("Received multi reader connection") }
        }

    override fun isMultiReaderConnectionEnabled() = transportRepository.isMultiReaderConnectionEnabled

    override suspend fun waitForUsbDeviceAttachment() {
        // Suspends until the next attachment is emitted; the attached device itself is ignored.
        usbManager.deviceAttachments.first()
    }

    override suspend fun disconnect() {
        transportRepository.cancelBluetoothConnection(btAddress)
        // Without a known serial number, only the Bluetooth request is cancelled.
        readerSerialNumber?.let { transportRepository.disconnect(it) }
    }
}
