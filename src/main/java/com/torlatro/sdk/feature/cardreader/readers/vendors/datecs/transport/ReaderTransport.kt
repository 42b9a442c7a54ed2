/*
 * Defines a framed command link to a card reader that is also a coroutine scope: send waits for a
 * reply, sendWithoutResponse only writes, connectedState reports whether the link is up, and close
 * ends it. Factory builds a transport from two suspend functions, readData and writeData, so the
 * same framing runs over any byte link. FactoryImpl builds a ReaderTransportImpl that does its
 * background work on Dispatchers.IO.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal interface ReaderTransport : CoroutineScope {
    val connectedState: StateFlow<Boolean>
    val type: TransportType
    val events: Flow<CroneCommand>
    suspend fun send(command: CroneCommand, timeout: Long? = null): Send
    suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse
    suspend fun getReaderInfo(timeout: Long? = null): ReaderInfo?
    suspend fun wakeUp(): Boolean
    suspend fun isPoweredOn(): Boolean
    fun setEncryption(encryption: ChannelEncryption)
    suspend fun close()

    interface Factory {
        fun create(
            type: TransportType,
            readData: suspend () -> ByteArray?,
            writeData: suspend (ByteArray) -> Boolean
        ): ReaderTransport
    }

    class FactoryImpl : Factory {
        override fun create(
            type: TransportType,
            readData: suspend () -> ByteArray?,
            writeData: suspend (ByteArray) -> Boolean
        ): ReaderTransport {
            return ReaderTransportImpl(
                backgroundCoroutineContext = Dispatchers.IO,
                type = type,
                readData = readData,
                writeData = writeData
            )
        }
    }
}
