package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException

/**
 * Reads a device file in chunks; each start() asks for the next chunk of the same path.
 */
internal class RamReadHandler(private val context: RamContext, private val path: String) : RamFileHandler() {

    @Throws(PoiLibFailureException::class)
    override fun start() {
        context.writeMessage(RamMessage.DataFileCommand.ReadLargeDataFile(path))
    }

    /**
     * The whole file as text once its last chunk has arrived, or null while more is requested.
     */
    @Throws(PoiLibFailureException::class)
    fun parseReadResponse(deviceMessage: RamMessage): String? = readResponse(deviceMessage)
}
