/*
 * Turns a stream of Bluetooth add and cancel requests into one merged flow of reader availability
 * events. Each Add gets a fresh Job stored per address; any earlier job for that address is
 * cancelled and awaited first, and a Cancel removes and cancels the job. For each Add, a channel
 * flow runs a retry loop under that Job. The loop opens the peripheral and checks that it exposes
 * services. It then resolves reader info from connected readers, from storage or from a live
 * transport query, emits Available, waits for shutdown, then emits NotAvailable and disconnects
 * before trying again.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailability
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailabilityRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.onEach

/**
 * The storage provider is called on every attempt rather than once, so a storage that appears or
 * changes later is picked up, and a null storage only skips the stored lookup.
 */
internal class BluetoothReaderWriterAvailabilityRepository(
    private val bluetooth: Bluetooth,
    private val connectionRequestsRepository: BluetoothConnectionRequestsRepository,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val readerTransportFactory: ReaderTransport.Factory,
    private val storageProvider: () -> Storage?,
) : ReaderWriterAvailabilityRepository {
    private val logger = Log.get("BluetoothReaderWriterAvailabilityRepository")

    /**
     * Because flatMapMerge maps each upstream element right after onEach handles it, getValue
     * below always finds the job that onEach has just stored for that address.
     */
    override fun availabilities(getConnectedReaders: () -> List<ReaderWithConnection>): Flow<ReaderWriterAvailability> {
        // A new map is created per call, so each collector of the returned flow tracks its own
        // jobs; consumeAsFlow lets the requests channel be collected only once.
        val requestJobs = mutableMapOf<String, Job>()

        return connectionRequestsRepository.requests
            .consumeAsFlow()
            .onEach { bluetoothConnectionRequest ->
                when (bluetoothConnectionRequest) {
                    is BluetoothConnectionRequest.Add -> {
                        logger.d("Adding bluetooth request ${bluetoothConnectionRequest.address}")

                        // Replace any running request for the same address with a fresh job
                        requestJobs[bluetoothConnectionRequest.address]
                            ?.also { job ->
                                job.cancelAndJoin()
                            }
                            .also {
                                // The Job has no parent, so it is not cancelled with the
                                // collector's scope; getAvailability cancels it when its own flow
                                // ends. Two Adds for one address: the first job is cancelled and
                                // joined, ending its loop, and the second gets a new job.
                                requestJobs[bluetoothConnectionRequest.address] = Job()
                            }
                    }

                    is BluetoothConnectionRequest.Cancel -> {
                        logger.d("Cancelling bluetooth request ${bluetoothConnectionRequest.address}")

                        // A Cancel for an address with no job does nothing; otherwise the
                        // cancelled job ends the matching availability flow.
                        requestJobs
                            .remove(bluetoothConnectionRequest.address)
                            ?.also { job ->
                                job.cancelAndJoin()
                            }
                    }
                }
            }
            .filterIsInstance<BluetoothConnectionRequest.Add>()
            .flatMapMerge { addBluetoothConnectionRequest ->
                logger.d("Get bt availability ${addBluetoothConnectionRequest.address}")

                getAvailability(
                    getConnectedReaders = getConnectedReaders,
                    macAddress = addBluetoothConnectionRequest.address,
                    bluetoothRequestJob = requestJobs.getValue(addBluetoothConnectionRequest.address),
                )
            }
    }

    private fun getAvailability(
        getConnectedReaders: () -> List<ReaderWithConnection>,
        macAddress: String,
        bluetoothRequestJob: Job,
    ) = channelFlow {
        // The loop runs as a child of the request job, not of the channel flow, so cancelling that
        // job stops it without cancelling the other merged flows.
        launch(bluetoothRequestJob) {
            while (true) {
                // The wait comes before every attempt, the first one included, and paces retries
                // after a failed connection, missing info or a disconnect.
                delay(1000)

                logger.d("Connecting to bluetooth address: $macAddress")

                val peripheral = bluetooth.peripheral(macAddress, 2, true)
                val readerWriter = readerWriterFactory.createBluetooth(peripheral)

                try {
                    // runInterruptible lets cancellation interrupt the blocking services call. A
                    // thrown error or an empty service list both count as a failed attempt.
                    val success = runInterruptible {
                        runCatching { peripheral.services }
                            .getOrNull()
                            ?.isNotEmpty()
                            ?: false
                    }

                    if (!success) {
                        logger.e("Cannot connect to bluetooth address: $macAddress")
                        // continue still runs the outer finally, so the reader writer is
                        // disconnected before the next attempt.
                        continue
                    }

                    logger.d("Connected to bluetooth address: $macAddress")

                    val connectedReaders = getConnectedReaders()
                        .map(ReaderWithConnection::info)

                    // Prefer info of an already connected reader, then the stored one
                    val cachedReaderInfo = connectedReaders.find {
                        // Stored readers are queried as pairs of address and record, and the
                        // ReaderInfo built from a match keeps the requested address.
                        it.bluetoothAddress == macAddress
                    } ?: storageProvider()
                        ?.readers
                        ?.query()
                        ?.find { it.first == macAddress }
                        ?.second
                        ?.let {
                            ReaderInfo(
                                serialNumber = it.serial,
                                readerModel = it.model,
                                readerColor = it.color,
                                bluetoothAddress = macAddress
                            )
                        }

                    val readerInfo = cachedReaderInfo?.also {
                        logger.d("Cached reader info is found for bluetooth device: $macAddress")
                    } ?: run {
                        val transport = readerTransportFactory.create(
                            type = TransportType.Bluetooth,
                            readData = { readerWriter.read() },
                            writeData = { data -> readerWriter.write(data) }
                        )

                        // The transport is closed even when fetching the info throws or runs past
                        // the 5 second timeout. A read or write error counts as a failed attempt.
                        try {
                            logger.d("Fetching reader info from bluetooth address: $macAddress")

                            transport.getReaderInfo(
                                timeout = 5_000
                            )
                        } catch (e: Exception) {
                            // Rethrows if this coroutine was cancelled, so a cancellation during
                            // the fetch ends the loop instead of being treated as a failed
                            // attempt.
                            ensureActive()
                            logger.e("Error while fetching reader info from bluetooth address: $macAddress")
                            null
                        } finally {
                            transport.close()
                        }
                    }

                    // Neither a cached record nor a fetched one was found, so this attempt counts
                    // as failed and the loop retries.
                    if (readerInfo == null) {
                        logger.e("Could not fetch reader info from bluetooth address: $macAddress")

                        continue
                    }

                    logger.d("Got reader info from bluetooth address: $macAddress. Serial number: $readerInfo")

                    try {
                        send(ReaderWriterAvailability.Available(readerInfo, readerWriter))

                        // Stay available until the peripheral reports a shutdown
                        suspendCancellableCoroutine<Unit> { cancellableCoroutine ->
                            peripheral.onShutdownCallback = {
                                cancellableCoroutine.safeResume(Unit)
                            }
                        }
                    } finally {
                        logger.d("Disconnected from $readerInfo with bluetooth")

                        // Clearing the callback keeps a later shutdown of this peripheral from
                        // resuming a continuation that has already finished.
                        peripheral.onShutdownCallback = null
                        // Emitted whether the wait ended by shutdown or by cancellation, so every
                        // Available is paired with a NotAvailable for the same info and reader
                        // writer.
                        send(ReaderWriterAvailability.NotAvailable(readerInfo, readerWriter))
                    }
                } finally {
                    // Runs after every attempt, failed ones included, so no connection carries
                    // over into the next attempt.
                    readerWriter.disconnect()
                }
            }
        }
        .apply {
            try {
                // The loop never ends by itself, so join returns only when the request job is
                // cancelled, and it keeps the channel flow open until then.
                join()
            } finally {
                // If the collector stops, join throws, and cancelling the job here stops the loop,
                // which would otherwise outlive the flow.
                bluetoothRequestJob.cancel()
            }
        }
    }

    companion object {
        /**
         * Default wiring: a new requests repository and transport factory, with storage read from
         * Storage.storage each time it is needed.
         */
        fun create(
            bluetooth: Bluetooth,
            readerWriterFactory: TransportReaderWriter.Factory,
        ): BluetoothReaderWriterAvailabilityRepository {
            return BluetoothReaderWriterAvailabilityRepository(
                bluetooth = bluetooth,
                connectionRequestsRepository = BluetoothConnectionRequestsRepository.create(),
                readerWriterFactory = readerWriterFactory,
                readerTransportFactory = ReaderTransport.FactoryImpl(),
                storageProvider = { Storage.storage }
            )
        }
    }
}
