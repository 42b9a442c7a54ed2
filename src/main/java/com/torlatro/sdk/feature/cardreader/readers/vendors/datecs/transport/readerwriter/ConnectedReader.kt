/*
 * Runs one card reader over several transport reader-writers and keeps the live ones in a state
 * flow sorted by transport priority. Events passed to update either add a reader-writer and start
 * a read loop that feeds a shared channel, or disconnect one and remove it. write uses the first
 * reader-writer in the sorted list. The Cn and Pw calls use the first one that is a
 * PowerTransportReaderWriter. A mutex guards changes to the list and lookups in it, but read takes
 * from the channel without the lock.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.ReaderWriterAvailability
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ConnectedReader(
    ioDispatcher: CoroutineDispatcher,
    parentJob: Job,
    val readerInfo: ReaderInfo
) : CoroutineScope {

    /**
     * The Job is a child of parentJob, so cancelling the parent stops this reader's read loops.
     * disconnect can cancel this reader's job alone.
     */
    override val coroutineContext = ioDispatcher + Job(parentJob)

    private val logger = Log.get("ConnectedReader")
    private val mutex = Mutex()

    private val activeReaderWriters = MutableStateFlow(emptyList<ActiveReaderWriter>())

    /**
     * The buffer is bounded, so when read does not keep up, a read loop suspends on send.
     */
    private val readData = Channel<ByteArray>(Channel.BUFFERED)

    /**
     * The flow starts from the current list and follows later changes once it is first collected.
     */
    val connections = activeReaderWriters.map { it.asConnections() }
        .stateIn(this, SharingStarted.Lazily, activeReaderWriters.value.asConnections())

    private fun addReaderWriter(readerWriter: TransportReaderWriter) {
        logger.d("New reader writer ${readerWriter.type}")
        // The loop ends when the transport's read returns null. It also ends when this scope or
        // the reader-writer's job is cancelled.
        val readJob = launch {
            logger.d("Reading data for ${readerWriter.type}")
            while (true) {
                val data = readerWriter.read() ?: break
                logger.d("Read data on ${readerWriter.type} with ${data.toHexString()}")
                readData.send(data)
                logger.d("Reading data for ${readerWriter.type}")
            }
            logger.e("Cannot read data on ${readerWriter.type}")
        }
        // The list is sorted by ascending priority. With priorities 1 and 2, writes go to the
        // transport with priority 1.
        activeReaderWriters.value = (activeReaderWriters.value + ActiveReaderWriter(readerWriter, readJob))
            .sortedBy { it.readerWriter.type.priority }
    }

    fun List<ActiveReaderWriter>.asConnections() = map { it.readerWriter.asConnection }

    /**
     * Disconnects a given reader writer
     */
    private suspend fun deleteReaderWriter(readerWriter: TransportReaderWriter) {
        // Only the first matching entry is removed. An unknown reader-writer changes nothing, but
        // the call still pauses.
        activeReaderWriters.value.firstOrNull {
            it.readerWriter == readerWriter
        }?.apply {
            disconnect()
            activeReaderWriters.value -= this
        }
        // Pause after the disconnect before returning
        delay(1000L)
    }

    /**
     * Disconnects all reader writers of the given transport type
     */
    private suspend fun deleteReaderWriter(type: TransportType) {
        // All entries of the given type are disconnected before the list is filtered in one
        // assignment.
        activeReaderWriters.value.filter { it.readerWriter.type == type }.forEach {
            it.disconnect()
        }
        activeReaderWriters.value = activeReaderWriters.value.filter { it.readerWriter.type != type }
        // Pause after the disconnect before returning
        delay(1000L)
    }

    /**
     * Disconnect the card reader. This will also disconnect all underlying readerWriter
     */
    suspend fun disconnect(): Boolean = mutex.withLock {
        logger.d("Disconnecting ${readerInfo}")
        activeReaderWriters.value.forEach {
            it.disconnect()
        }
        activeReaderWriters.value = emptyList()
        // This also cancels the coroutine that shares connections.
        coroutineContext.job.cancelAndJoin()
        // The channel is closed after the loops are cancelled, so no loop sends into a closed
        // channel. Once the channel is drained, read returns null.
        readData.close()
    }

    /**
     * Disconnects the given reader if it's using a Dock transport. Others will stay connected until a disconnect is requested
     */
    suspend fun disconnectFromDock() {
        mutex.withLock {
            deleteReaderWriter(TransportType.Dock)
        }
    }

    private val powerTransportReaderWriter
        get() = activeReaderWriters.value
            .map { it.readerWriter }
            .filterIsInstance<PowerTransportReaderWriter>()
            .firstOrNull()

    suspend fun hasReaderWriters() = mutex.withLock { activeReaderWriters.value.isNotEmpty() }

    suspend fun read(): ByteArray? = readData.receiveCatching().getOrNull()

    /**
     * The lock is held only while the power transport is looked up. readCn itself runs outside the
     * lock.
     */
    suspend fun readCn(): ByteArray? = mutex.withLock {
        powerTransportReaderWriter
    }?.readCn()

    suspend fun readPw(): ByteArray? = mutex.withLock {
        powerTransportReaderWriter
    }?.readPw()

    suspend fun update(event: ReaderWriterAvailability) {
        mutex.withLock {
            // Any other availability event is ignored.
            when (event) {
                is ReaderWriterAvailability.Available -> addReaderWriter(event.readerWriter)
                is ReaderWriterAvailability.NotAvailable -> deleteReaderWriter(event.readerWriter)
                else -> Unit
            }
        }
    }

    suspend fun write(data: ByteArray): Boolean = mutex.withLock {
        logger.d("Writing data to $readerInfo")
        // Returns false when no reader-writer is connected.
        activeReaderWriters.value.firstOrNull()?.readerWriter?.write(data) ?: false
    }

    suspend fun writeCn(data: ByteArray): Boolean = mutex.withLock {
        logger.d("Writing cn data to $readerInfo")
        powerTransportReaderWriter?.writeCn(data) ?: false
    }

    class ActiveReaderWriter(val readerWriter: TransportReaderWriter, val readJob: Job) {

        val type get() = readerWriter.type

        /**
         * The transport is disconnected first, then this waits until the read loop has fully
         * stopped.
         */
        suspend fun disconnect() {
            readerWriter.disconnect()
            readJob.cancelAndJoin()
        }
    }
}
