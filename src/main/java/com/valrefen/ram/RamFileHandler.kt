/*
 * Collects a device file read that arrives in chunks. Subclasses send the request in start;
 * readResponse appends each chunk, calls start again while more data remains, and returns the
 * whole content as US-ASCII once the final chunk arrives.
 */
package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ByteBuilder
import java.nio.charset.StandardCharsets

internal abstract class RamFileHandler {
    /**
     * Set once a read completes and not cleared here.
     */
    private var doneRead = false
    /**
     * Holds every chunk of a read, and is replaced once a read completes.
     */
    private var byteBuilder = ByteBuilder(2048)

    @Throws(PoiLibFailureException::class)
    abstract fun start()

    /**
     * Returns null for every chunk but the last. The final chunk is appended before conversion,
     * then the builder is replaced so that the next read starts empty; an error status throws
     * instead.
     */
    @Throws(PoiLibFailureException::class)
    protected fun readResponse(deviceMessage: RamMessage): String? {
        return when(val status = deviceMessage.messageStatus) {
            RamStatus.RamSuccess -> {
                byteBuilder.add(deviceMessage.deviceResponse)

                doneRead = true

                val bytes = byteBuilder.toArray()
                byteBuilder = ByteBuilder(2048)
                String(bytes, StandardCharsets.US_ASCII)
            }
            RamStatus.ReadHasMoreData -> {
                byteBuilder.add(deviceMessage.deviceResponse)

                // Request the next chunk of the file
                start()
                null
            }
            is RamStatus.RamError -> {
                throw PoiLibFailureException("Got unexpected error on file read: ${status.message}")
            }
        }
    }
}
