/*
 * Drives a file write to a RAM device as a chain of request and reply steps: a POS FILE_WRITE
 * request arms the state, and each reply the device sends back triggers the next command. The
 * chain stops the idle screen, clears it and shows progress text, queries DFS status, and deletes
 * the file under both upper- and lower-case paths. It then either creates the file in one command
 * or streams it in blocks through a ByteChunker. The flags and status decide where a repeated
 * reply type leads, and a final Clear reply raises the completion event and moves to the online or
 * offline state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ByteChunker
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage

/**
 * deviceOnline picks the state used both on error and after completion.
 */
open class FileWriteState(
    context: RamContext,
    protected val deviceOnline: Boolean
) : AbstractRamState(context) {

    /**
     * Set by the first DeleteFile reply, so the second DeleteFile reply moves on to writing the
     * data.
     */
    private var deletedLegacy: Boolean = false
    /**
     * Tells handleAddAllDataFiles whether its reply comes before writing (delete first) or after
     * the last block (finish).
     */
    private var doneWrite: Boolean = false
    /**
     * Starting at -1 and 0 makes the first progress check due, since a real percent never equals
     * -1.
     */
    private var lastUpdatePercent: Int = -1
    private var lastUpdateTime: Long = 0

    /**
     * Decides what a Clear reply leads to: progress text at 0% while WRITING_FILE, completion
     * otherwise.
     */
    private var status: Status = Status.INACTIVE
    private lateinit var writeRequest: FileWriteRequest
    /**
     * The first DisplayText reply leads to GetDFSStatus; once this is set, later DisplayText
     * replies after progress updates send the next block.
     */
    private var startedWrite: Boolean = false

    private lateinit var chunker: ByteChunker

    override fun getErrorState(): DeviceState<RamMessage> {
        return if (deviceOnline) {
            OnlineState(context)
        } else {
            OfflineState(context, clearScreenOnInit = true, sendLaneClosedInit = false)
        }
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, "N/A")

        when (posMessage.type) {
            // Only resets doneWrite and status, so deletedLegacy and startedWrite keep any value
            // from an earlier request on this instance.
            PosRequestMessageType.FILE_WRITE -> startWriteRequest(posMessage.data as FileWriteRequest)
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            // Cancel is answered with an informational event and the write carries on.
            PosRequestMessageType.CANCEL -> {
                context.logger.d("Received cancel command during FileWrite!")
                setEvent(InformationalPoiEvent("Cannot cancel during filewrite on RAM devices."))
            }
            else -> context.logger.d("Ignoring POS message during FileWrite!")
        }
    }

    protected fun startWriteRequest(fileWriteRequest: FileWriteRequest) {
        writeRequest = fileWriteRequest
        doneWrite = false
        status = Status.WRITING_FILE

        // When the idle screen is not stopped here, the chain starts from the IdleScreen reply,
        // which is answered with StopIdleScreen.
        if (!context.waitingForScreensaver()) {
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
    }

    private fun wrapPath(path: String): String {
        var wrappedPath = path
        // The prefix check is case-sensitive and runs before case conversion, so "/host/a.txt"
        // becomes "/HOST//host/a.txt".
        if (!path.startsWith("/HOST/")) {
            wrappedPath = "/HOST/$path"
        }
        // The limit counts the added prefix: a 92-character name becomes 98 characters and fails
        // with 3129.
        if (wrappedPath.length > 97) {
            throw PoiLibFailureException("Path length is too long for File Write!", 3129)
        }
        return wrappedPath
    }

    private fun wrappedPath(forceUpperCase: Boolean = true): String {
        val wrapped = wrapPath(writeRequest.filename)
        return if (forceUpperCase) {
            wrapped.uppercase()
        } else {
            wrapped.lowercase()
        }
    }

    // Largest payload that fits in one write together with the path and framing bytes
    private fun maxSingleWriteSize(): Int {
        val filenameSize = wrappedPath().length
        // For "CONFIG.DAT" the wrapped path "/HOST/CONFIG.DAT" has 16 characters, giving 1025 - 20
        // = 1005.
        return 1025 - (filenameSize + 4)
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if (!deviceMessage.skipLogging) {
            logDeviceMessage(deviceMessage, "N/A")
        }
        when (deviceMessage) {
            is RamMessage.Display.IdleScreen -> context.writeMessage(RamMessage.Display.StopIdleScreen)
            is RamMessage.Display.StopIdleScreen -> context.writeMessage(RamMessage.Display.Clear)
            is RamMessage.Display.Clear -> handleClear()
            is RamMessage.DisplayText -> handleDisplayText()
            is RamMessage.DataFileCommand.GetDFSStatus -> {
                // Set before AddAllDataFiles so that later DisplayText replies go to
                // sendWriteMessage.
                startedWrite = true
                context.writeMessage(RamMessage.DataFileCommand.AddAllDataFiles)
            }
            is RamMessage.DataFileCommand.AddAllDataFiles -> handleAddAllDataFiles()
            is RamMessage.DataFileCommand.DeleteFile -> handleDeleteFile()
            is RamMessage.DataFileCommand.WriteDataBlock -> handleWriteDataBlock()
            is RamMessage.DataFileCommand.CreateDataFile -> {
                // The single-command write is finished, so the Clear reply reaches fileComplete
                // through handleClear.
                status = Status.INACTIVE
                context.writeMessage(RamMessage.Display.Clear)
            }
            else -> throw PoiLibFailureException("Cannot handle device message in FileWriteState!", 3130)
        }
    }

    private fun handleClear() {
        when (status) {
            Status.WRITING_FILE -> displayText(percentDone = 0)
            else -> fileComplete()
        }
    }

    private fun handleDisplayText() {
        if (startedWrite) {
            sendWriteMessage()
        } else {
            context.writeMessage(RamMessage.DataFileCommand.GetDFSStatus)
        }
    }

    private fun handleAddAllDataFiles() {
        if (!doneWrite) {
            context.writeMessage(RamMessage.DataFileCommand.DeleteFile(wrappedPath()))
        } else {
            status = Status.INACTIVE
            context.writeMessage(RamMessage.Display.Clear)
        }
    }

    private fun handleDeleteFile() {
        if (!deletedLegacy) {
            // Also remove a file stored under the lower-case path
            deletedLegacy = true
            context.writeMessage(RamMessage.DataFileCommand.DeleteFile(wrappedPath(forceUpperCase = false)))
        } else if (writeRequest.size < maxSingleWriteSize()) {
            val contents = writeRequest.inputStream.readBytes()
            context.logger.d("Writing message: ${String(contents, Charsets.US_ASCII)}")
            context.writeMessage(RamMessage.DataFileCommand.CreateDataFile(
                wrappedPath(),
                contents
            ))
        } else {
            // Blocks are 4 bytes smaller than the single-write limit, for example 1001 bytes when
            // that limit is 1005.
            val maxWriteBlockSize = maxSingleWriteSize() - 4
            chunker = ByteChunker(maxWriteBlockSize, writeRequest.inputStream)
            context.writeMessage(
                RamMessage.DataFileCommand.WriteDataBlock(
                    wrappedPath(),
                    chunker.nextChunk,
                    writeRequest.size.toInt()
                )
            )
        }
    }

    private fun handleWriteDataBlock() {
        // A progress update inserts a DisplayText round trip, and its reply resumes sending
        // through handleDisplayText.
        if (shouldUpdateUI()) {
            displayText(lastUpdatePercent)
        } else {
            sendWriteMessage()
        }
    }

    private fun displayText(percentDone: Int) {
        val display = context.config.language.fileWrite(writeRequest.filename.uppercase(), percentDone)
        val displayText = RamMessage.DisplayText(display)
        displayText.skipLogging = true
        context.writeMessage(displayText)
    }

    private fun sendWriteMessage() {
        // Once all bytes are sent, AddAllDataFiles runs again, and with doneWrite set its reply
        // clears the screen and completes.
        if (chunker.bytesRead >= writeRequest.size) {
            doneWrite = true
            context.writeMessage(RamMessage.DataFileCommand.AddAllDataFiles)
        } else {
            context.writeMessage(
                RamMessage.DataFileCommand.WriteDataBlock(
                    wrappedPath(),
                    chunker.nextChunk,
                    writeRequest.size.toInt()
                )
            )
        }
    }

    /**
     * Both a changed whole percent and more than MIN_UPDATE_THRESHOLD ms since the last update are
     * required.
     */
    private fun isDueForUpdate(percentDisplay: Int, currentTime: Long): Boolean {
        return percentDisplay != lastUpdatePercent &&
                currentTime - lastUpdateTime > MIN_UPDATE_THRESHOLD
    }

    private fun shouldUpdateUI(): Boolean {
        val percentDone = getPercentDone()
        // 500 of 2000 bytes gives 0.25, displayed as 25.
        val percentDisplay = (percentDone * 100).toInt()
        val currentTime = System.currentTimeMillis()

        return if (isDueForUpdate(percentDisplay, currentTime)) {
            setEvent(FileWritePoiEvent(writeRequest.filename, percentDone))
            lastUpdatePercent = percentDisplay
            lastUpdateTime = currentTime
            true
        } else {
            false
        }
    }

    private fun getPercentDone(): Double {
        return chunker.bytesRead.toDouble() / writeRequest.size.toDouble()
    }

    /**
     * Reports the filename with false in the response, then hands over to OnlineState or
     * OfflineState.
     */
    protected open fun fileComplete() {
        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                FileWriteResponse(writeRequest.filename, false))
        )
        if (deviceOnline) {
            setNextState(OnlineState(context))
        } else {
            // Unlike getErrorState, this offline transition does not request a cleared screen.
            setNextState(OfflineState(context, sendLaneClosedInit = false))
        }
    }

    companion object {
        private const val MIN_UPDATE_THRESHOLD: Long = 500
    }

    private enum class Status {
        INACTIVE,
        WRITING_FILE
    }

}
