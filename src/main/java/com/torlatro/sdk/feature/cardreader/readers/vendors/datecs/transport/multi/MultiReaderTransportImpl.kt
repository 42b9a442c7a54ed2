/*
 * Turns the repository's byte channel for one reader serial into a full reader transport. An inner
 * Bluetooth-typed ReaderTransport is built whose read and write callbacks go through the
 * repository for this serial, and most members here delegate to it. On construction a job watches
 * the repository's connections for this serial. While the newest connection is the dock, that job
 * sends a heartbeat command in a loop and asks the repository to leave the dock once a heartbeat
 * fails. Wake-up encrypts a value read from the reader with the stored key for that reader and
 * writes it back.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.multi

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.coroutines.CoroutineContext

internal class MultiReaderTransportImpl(
    private val serialNumber: String,
    readerTransportFactory: ReaderTransport.Factory,
    private val readerWriterRepository: TransportReaderWriterRepository,
    private val storageProvider: () -> Storage?
) : MultiReaderTransport {

    private val logger = Log.get("MultiReaderTransport")

    /**
     * The inner transport gets no serial of its own; every byte it reads or writes goes through
     * readData and writeData, which key the repository by serialNumber.
     */
    private val readerTransport: ReaderTransport = readerTransportFactory.create(TransportType.Bluetooth,
        readData = ::readData,
        writeData = ::writeData)

    /**
     * launch uses coroutineContext, which reads readerTransport, so this block must stay below the
     * readerTransport initializer or it would hit an uninitialized property.
     */
    init {
        handleHeartBeat()
    }

    // Keeps a heartbeat running while the reader's current connection is the dock
    private fun handleHeartBeat() = launch {
        // mapNotNull drops maps without this serial and empty connection lists. transformLatest
        // follows only the newest connection flow, and collectLatest cancels a running heartbeat
        // when a new first connection arrives.
        readerWriterRepository.connections
            .mapNotNull { it[serialNumber] }
            .transformLatest { emitAll(it.connections) }
            .mapNotNull { it.firstOrNull() }
            .collectLatest {
                if (it is ReaderConnection.Dock) {
                    runHeartBeat(3000)
                    // Reached only after a heartbeat fails. If a newer connection cancels the
                    // heartbeat, cancellation skips this disconnect.
                    readerWriterRepository.disconnectFromDock(serialNumber)
                }
            }
    }

    private suspend fun readData(): ByteArray? = readerWriterRepository.read(serialNumber)

    /**
     * Each send waits up to timeoutMs. On success the loop pauses 500 ms and repeats, so with 3000
     * a dead link ends the loop within about 3 s.
     */
    private suspend fun runHeartBeat(timeoutMs: Long) {
        try {
            logger.d("Starting heartbeat")
            while (
                CommandBuilder(1, 0x1FE)
                    .build()
                    .let {  send(it, timeoutMs) }
                    .let { result ->
                        if (result is Send.Successful) {
                            logger.d("Heartbeat is successful")
                            delay(500)
                            true
                        } else {
                            logger.e("Heartbeat is failed for $serialNumber")
                            false
                        }
                    }
            ) {}
        } finally {
            // Runs on failure and on cancellation alike.
            logger.d("Stopping heartbeat")
        }
    }

    private suspend fun writeData(data: ByteArray) = readerWriterRepository.write(serialNumber, data)

    /**
     * Returns false if the 5000 ms timeout expires or any step yields null: no storage, no stored
     * reader with this serial, no key, or nothing read. Otherwise it returns what writeCn returns.
     */
    override suspend fun wakeUp() = withTimeoutOrNull(5000) {
        storageProvider()?.let { storage ->
            storage.readers
                .query().firstOrNull { it.second.serial == serialNumber }?.first
                ?.let { readerId ->
                    storage.encryptionKeys.encryption(readerId)
                        ?.let { encryption ->
                            readerWriterRepository.readCn(serialNumber)?.let { cn ->
                                ByteArray(cn.size).let { write ->
                                    encryption.encrypt(cn, output = write)
                                    // The encrypted bytes go into a fresh array of the same size
                                    // as the value read, and that array is written back.
                                    readerWriterRepository.writeCn(serialNumber, write)
                                }
                            }
                        }
                }
        }
    } ?: false

    // Byte 49 is ASCII '1'; an unreadable power state counts as powered on
    override suspend fun isPoweredOn(): Boolean = readerWriterRepository.readPw(serialNumber)?.let {
        // An empty reading counts as powered off.
        it.isNotEmpty() && it[0] == 49.toByte()
    } ?: true

    /**
     * Closing only touches the inner transport. The heartbeat job runs in that transport's
     * coroutine context.
     */
    override suspend fun close() {
        readerTransport.close()
    }

    override val events: Flow<CroneCommand>
        get() = readerTransport.events

    override suspend fun send(command: CroneCommand, timeoutMs: Long?): Send = readerTransport.send(command, timeoutMs)

    override suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse =  readerTransport.sendWithoutResponse(command)

    override val type: TransportType
        get() = readerTransport.type

    override val connectedState: StateFlow<Boolean>
        get() = readerTransport.connectedState

    override suspend fun getReaderInfo(timeoutMs: Long?): ReaderInfo? = readerTransport.getReaderInfo(timeoutMs)

    override fun setEncryption(channelEncryption: ChannelEncryption) {
        readerTransport.setEncryption(channelEncryption)
    }

    override fun toString(): String = "MultiReaderTransport[$serialNumber]"

    /**
     * Shared with the inner transport, so the heartbeat launched from init lives in the
     * transport's scope.
     */
    override val coroutineContext: CoroutineContext
        get() = readerTransport.coroutineContext
}
