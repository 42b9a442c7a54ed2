/*
 * Pairs an open transport with the reader and connection it talks to.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection

internal data class TransportWithReaderInfo(
    val transport: ReaderTransport,
    val readerWithConnection: ReaderWithConnection,
)
