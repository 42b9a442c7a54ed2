/*
 * Describes whether a reader's transport reader-writer can currently be used. It has two cases,
 * and both carry the reader's info and its reader-writer, so consumers can branch on them
 * exhaustively with when.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter

internal sealed interface ReaderWriterAvailability {

    val info: ReaderInfo

    val readerWriter: TransportReaderWriter

    data class Available(
        override val info: ReaderInfo,
        override val readerWriter: TransportReaderWriter,
    ) : ReaderWriterAvailability

    data class NotAvailable(
        override val info: ReaderInfo,
        override val readerWriter: TransportReaderWriter,
    ) : ReaderWriterAvailability
}
