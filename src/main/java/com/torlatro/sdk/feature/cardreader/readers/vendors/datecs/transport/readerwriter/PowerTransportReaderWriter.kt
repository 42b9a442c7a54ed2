/*
 * Extends the reader-writer contract with separate CN and PW reads and a CN write, next to the
 * plain read and write.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

internal interface PowerTransportReaderWriter : TransportReaderWriter {
    suspend fun readCn(): ByteArray?
    suspend fun readPw(): ByteArray?

    suspend fun writeCn(byteArray: ByteArray): Boolean
}
