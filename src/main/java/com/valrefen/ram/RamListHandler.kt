/*
 * Lists a device directory: start requests the path's file list, and parseReadResponse splits the
 * finished response into names.
 */
package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException

internal class RamListHandler(private val context: RamContext, private val path: String): RamFileHandler() {

    @Throws(PoiLibFailureException::class)
    override fun start() {
        context.writeMessage(RamMessage.DataFileCommand.ListFiles(path))
    }

    @Throws(PoiLibFailureException::class)
    fun parseReadResponse(deviceMessage: RamMessage): List<String>? {
        // Drops the first two characters and the last one before splitting; null while chunks
        // remain.
        return readResponse(deviceMessage)?.let { files ->
            // File names are separated by NUL characters
            files.substring(2, files.length - 1).split('\u0000')
        }
    }
}
