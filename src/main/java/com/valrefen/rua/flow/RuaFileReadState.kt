/*
 * Answers a POS device-files request with the contents of files from the config directory.
 * handlePosMessage moves status from INACTIVE to READING_FILES and calls readFiles directly.
 * readFiles walks the directory tree and keeps each non-directory file whose name matches any of
 * the request's case-insensitive patterns, or every file when the request gives none. Each kept
 * file is returned with its bytes and SHA-256 hash. readFiles then hands control back to the state
 * this one was created from and publishes a RequestCompletePoiEvent carrying the file list.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFile
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.log
import com.valrefen.rua.toBytesString
import com.valrefen.rua.util.sha256
import java.io.File
import java.util.regex.Pattern

internal class RuaFileReadState(
    context: RuaContext,
    private val previousState: RuaAbstractState
) : RuaAbstractState(context) {

    enum class Status {
        INACTIVE,
        READING_FILES,
    }

    var status: Status = Status.INACTIVE
        private set

    override fun handlePosMessage(posMessage: PosRequestMessage) =
        when (posMessage.type) {
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                // A request that arrives while status is anything other than INACTIVE changes
                // nothing and only produces an informational event.
                if (status != Status.INACTIVE) {
                    // Kind of lame, we really should throw an exception here since we don't support being double-tasked.
                    event = InformationalPoiEvent("Pos request ignored because in middle of op: ${status.name}")
                } else {
                    status = Status.READING_FILES
                    val filesInfoRequest = posMessage.data as PoiDeviceFilesRequest
                    val regex = filesInfoRequest.files.map { Pattern.compile(it, Pattern.CASE_INSENSITIVE) }
                    readFiles(regex)
                }
            }
            else -> {
                event = InformationalPoiEvent("Message not supported at this time: ${posMessage.type}")
            }
        }
        .also { logStatus(status.name) }


    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        event = InformationalPoiEvent("Message not supported at this time: $deviceMessage")
    }

    private fun readFiles(regex: List<Pattern> = listOf()) {
        // walk() is recursive and includes the root and its subdirectories, so files in nested
        // folders are returned too. Only file.name is kept, so two files with the same name in
        // different folders appear under one name.
        val poiFiles = context.getConfigDir().walk()
            .mapNotNull { file ->
                if (!file.shouldBeAdded(regex)) {
                    logger.d("Skipping file ${file.absolutePath}: ${file.length().toBytesString()}")
                    return@mapNotNull null
                }
                logger.d("Getting file ${file.absolutePath}: ${file.length().toBytesString()}")
                // The whole file is read into memory to compute the hash and fill the event.
                val bytes = file.readBytes()
                val hash = bytes.sha256()
                PoiDeviceFile(file.name, hash, bytes)
            }.toList()

        logger.i("File content retrieval complete.")
        // The previous state is restored before the event is set, so the caller sees both the
        // completion and the transition together.
        nextState = previousState
        event = RequestCompletePoiEvent(
            resultType = RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO,
            data = PoiDeviceFilesData(poiFiles)
        )
    }

    private fun File.shouldBeAdded(regex: List<Pattern>): Boolean {
        if (isDirectory) return false
        return name.hasMatchOrEmpty(regex)
    }

    /**
     * Patterns are applied with find(), which matches anywhere in the name. For example, "cfg"
     * matches "device.CFG.bak". An empty list accepts every name.
     */
    private fun String.hasMatchOrEmpty(regex: List<Pattern>) = if (regex.isEmpty()) true else regex.any { it.matcher(this).find() }

    fun peekEvent(): PoiEvent? = event
}
