/*
 * Declares a transport that is made per reader serial number, and a factory for it. The factory
 * wires in a new ReaderTransport factory, the shared reader-writer repository and a lambda that
 * yields Storage.storage.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.multi

import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository

private const val POWER_STATE_ON = 0x31.toByte()

internal interface MultiReaderTransport : ReaderTransport {
    class FactoryImpl(
        private val readerWriterRepository: TransportReaderWriterRepository,
    ) : Factory {
        /**
         * Storage is passed as a lambda, so Storage.storage is read only when the implementation
         * invokes it, not when the transport is created.
         */
        override fun create(serialNumber: String): MultiReaderTransport =
            MultiReaderTransportImpl(
                serialNumber,
                ReaderTransport.FactoryImpl(),
                readerWriterRepository,
                { Storage.storage },
            )
    }

    fun interface Factory {
        fun create(serialNumber: String): MultiReaderTransport
    }
}
