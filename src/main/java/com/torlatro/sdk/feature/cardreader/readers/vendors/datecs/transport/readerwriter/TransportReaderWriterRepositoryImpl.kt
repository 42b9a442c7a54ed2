/*
 * Tracks connected card readers by serial number and forwards read, write and disconnect calls to
 * the matching reader. It merges the availability events from several repositories and folds them
 * into a map. Each event updates the reader for its serial number, or creates one. A reader left
 * with no reader/writers is disconnected and dropped from the map. The map is also published,
 * reduced to reader info and connections, as a public state flow. Calls for a serial number not in
 * the map do nothing, return null or return false.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailability
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailabilityRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothConnectionRequestsRepository
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job

internal class TransportReaderWriterRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
    availabilityRepositories: List<ReaderWriterAvailabilityRepository>,
    private val bluetoothConnectionRequestsRepository: BluetoothConnectionRequestsRepository,
) : TransportReaderWriterRepository, CoroutineScope {

    /**
     * Adds its own Job to the IO dispatcher so the eagerly started flows below run on IO and end
     * together when that job is cancelled; the job is also the parent given to each
     * ConnectedReader.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger = Log["TransportReaderWriterRepository"]

    override suspend fun disconnect(serialNumber: String) {
        logger.d("Disconnecting from $serialNumber")

        // Reads only the current snapshot, so a serial number missing from the map makes this a
        // no-op.
        val connected = readerWriters.value[serialNumber]
        connected?.disconnect()
    }

    override suspend fun disconnectFromDock(serialNumber: String) {
        val connected = readerWriters.value[serialNumber]
        connected?.disconnectFromDock()
    }

    /**
     * Returns null when no reader with this serial number is in the current map, as readCn and
     * readPw also do.
     */
    override suspend fun read(serialNumber: String): ByteArray? {
        val connected = readerWriters.value[serialNumber]
        return connected?.read()
    }

    override suspend fun readCn(serialNumber: String): ByteArray? {
        val connected = readerWriters.value[serialNumber]
        return connected?.readCn()
    }

    override suspend fun readPw(serialNumber: String): ByteArray? {
        val connected = readerWriters.value[serialNumber]
        return connected?.readPw()
    }

    /**
     * Unlike the reads, a missing reader is reported as false rather than null, as in writeCn.
     */
    override suspend fun write(serialNumber: String, data: ByteArray): Boolean {
        val connected = readerWriters.value[serialNumber] ?: return false
        return connected.write(data)
    }

    override suspend fun writeCn(serialNumber: String, data: ByteArray): Boolean {
        val connected = readerWriters.value[serialNumber] ?: return false
        return connected.writeCn(data)
    }

    /**
     * Declared before connections because property initializers run in order and connections is
     * built from this flow.
     */
    private val readerWriters: StateFlow<Map<String, ConnectedReader>> =
        availabilityRepositories.map { repository ->
            repository.availabilities {
                // Each repository gets a way to fetch the published connections, read at the
                // moment it asks.
                connections.value.values.toList()
            }
        }.merge().runningFold(emptyMap<String, ConnectedReader>()) { connectedReaders, availability: ReaderWriterAvailability ->
            logger.d("New availability event: $availability")

            // Reusing the existing reader keeps its state across events; a new one is parented to
            // this scope's job.
            val reader = connectedReaders[availability.info.serialNumber]
                ?: ConnectedReader(ioDispatcher, coroutineContext.job, availability.info)

            reader.update(availability)

            // Example: an event for serial A after which A has reader/writers gives the map {A}; a
            // later event that leaves A with none disconnects A and empties the map again.
            if (reader.hasReaderWriters()) {
                connectedReaders + (availability.info.serialNumber to reader)
            } else {
                // No reader/writers left for this reader: close it and drop it from the map
                logger.d("Closing writers for ${availability.info}")
                reader.disconnect()
                connectedReaders - availability.info.serialNumber
            }
        }.stateIn(this, SharingStarted.Eagerly, emptyMap())

    /**
     * Reduces each ConnectedReader to its reader info and connections; this flow starts empty and
     * follows every change of readerWriters.
     */
    override val connections: StateFlow<Map<String, ReaderWithConnection>> = readerWriters.map {
        it.mapValues { reader ->
            reader.value.let { ReaderWithConnection(it.readerInfo, it.connections) }
        }
    }.stateIn(this, SharingStarted.Eagerly, emptyMap())
}
