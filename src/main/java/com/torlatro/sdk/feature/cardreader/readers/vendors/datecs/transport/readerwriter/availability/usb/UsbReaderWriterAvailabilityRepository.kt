/*
 * Turns USB attach and detach events into a stream of reader availability changes. Devices already
 * attached at subscription are replayed as attach events. Each attach gets a fresh Job stored in a
 * map keyed by device, and each detach cancels and removes that Job. For every attached device, a
 * polling loop runs under its Job: it opens a writer, asks a transport for reader info, emits
 * Available, waits until the device leaves the connected set, then emits NotAvailable. onEach
 * stores the Job before flatMapMerge reads it, so getValue finds an entry for every attach event.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.isDock
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailability
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailabilityRepository
import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription

internal class UsbReaderWriterAvailabilityRepository(
    private val usbManager: UsbManager,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val readerTransportFactory: ReaderTransport.Factory
) : ReaderWriterAvailabilityRepository {

    private val logger = Log.get("UsbReaderWriterAvailabilityRepository")

    override fun availabilities(
        getConnectedReaders: () -> List<ReaderWithConnection>
    ): Flow<ReaderWriterAvailability> {
        // This map is created once per call to availabilities and shared by the onEach handler and
        // every per-device flow of the returned Flow.
        val attachmentJobs = mutableMapOf<UsbDevice, Job>()
        return usbManager.deviceAttachmentEvents
            .onSubscription {
                // Without this replay, devices plugged in before collection starts would never be
                // polled, since only later attach events would arrive.
                emitAll(usbManager.getAttachedDevices().asFlow()
                    .map { DeviceAttachmentEvent.Attached(it) })
            }
            .onEach { event ->
                when (event) {
                    is DeviceAttachmentEvent.Attached -> {
                        logger.d("Usb device is attached")
                        // A repeated attach for the same device waits for the old polling Job to
                        // finish before replacing it.
                        attachmentJobs[event.usbDevice]?.cancelAndJoin()
                        attachmentJobs[event.usbDevice] = Job()
                    }
                    is DeviceAttachmentEvent.Detached -> {
                        logger.d("Usb device is detached")
                        // Cancelling the Job ends that device's polling loop, because the loop is
                        // launched as its child.
                        attachmentJobs.remove(event.usbDevice)?.cancelAndJoin()
                    }
                }
            }
            .filterIsInstance<DeviceAttachmentEvent.Attached>()
            .flatMapMerge { attachedEvent ->
                getAvailability(
                    usbDevice = attachedEvent.usbDevice,
                    attachmentJob = attachmentJobs.getValue(attachedEvent.usbDevice)
                )
            }
    }

    private fun getAvailability(
        usbDevice: UsbDevice, attachmentJob: Job
    ): Flow<ReaderWriterAvailability> {
        return channelFlow {
            // Passing attachmentJob makes it the parent, not the channelFlow scope, so a detach
            // can cancel this loop on its own.
            val job = launch(attachmentJob) {
                // The loop only ends by cancellation; a failed read or a device that went away
                // leads to another attempt after the delay.
                while (true) {
                    // Wait before each connection attempt
                    delay(1000L)
                    // Docks and plain USB readers need different writers from the factory.
                    val writer = if (usbDevice.isDock()) {
                        readerWriterFactory.createDock(usbDevice)
                    } else {
                        readerWriterFactory.createUsb(usbDevice)
                    }
                    try {
                        val transport = readerTransportFactory.create(
                            TransportType.Usb, writer::read, writer::write
                        )
                        logger.d("Fetching serial number for usb device: $usbDevice")
                        val readerInfo = try {
                            // The transport is closed whether this returns info, returns null or
                            // throws; the writer is disconnected separately below.
                            transport.getReaderInfo(3_000L)
                        } finally {
                            transport.close()
                        }
                        if (readerInfo != null) {
                            try {
                                logger.d("Fetched serial number for usb device: $usbDevice. Serial number: $readerInfo")
                                send(ReaderWriterAvailability.Available(readerInfo, writer))
                                // Suspend until the device is no longer connected
                                usbManager.connectedDevices
                                    .filter { !it.contains(usbDevice) }
                                    .first()
                            } finally {
                                logger.d("Usb reader: $readerInfo is not available anymore")
                                // This is in a finally block, so it runs both when the device
                                // drops out of connectedDevices and when the wait ends with an
                                // exception.
                                send(ReaderWriterAvailability.NotAvailable(readerInfo, writer))
                            }
                        } else {
                            logger.e("Cannot fetch serial number for usb device: $usbDevice")
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a detach or a cancelled collector stops the
                        // loop, instead of being logged and retried like other errors.
                        throw e
                    } catch (e: Exception) {
                        logger.e("Error while polling usb device: $usbDevice: $e")
                    } finally {
                        // Each attempt disconnects its writer; the next iteration creates a new
                        // one.
                        writer.disconnect()
                    }
                }
            }
            try {
                // Because the loop is not a child of this scope, join keeps the channelFlow open
                // until the loop ends.
                job.join()
            } finally {
                // If the collector cancels while join is suspended, this stops the polling loop
                // too.
                attachmentJob.cancel()
            }
        }
    }

    companion object {
        /**
         * Uses the default transport factory, so callers supply only the USB manager and writer
         * factory.
         */
        fun create(
            usbManager: UsbManager, readerWriterFactory: TransportReaderWriter.Factory
        ): UsbReaderWriterAvailabilityRepository =
            UsbReaderWriterAvailabilityRepository(
                usbManager, readerWriterFactory, ReaderTransport.FactoryImpl()
            )
    }
}
