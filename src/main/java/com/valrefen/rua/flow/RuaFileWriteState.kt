/*
 * Handles a POS file-write request by one of two paths. A plain write copies the request stream
 * into the config directory and completes at once with resumeSecure false. A request flagged
 * "isfirmware" first asks the device manager to enable firmware update mode. The device's reply
 * then moves status from WAITING_FOR_FIRMWARE_ENABLE to WRITING_FILE, and the stream is copied
 * into the app cache so updateFirmware can be given a path. Progress callbacks become
 * FileWritePoiEvents, and the UpdateFirmware reply completes the request with resumeSecure true.
 * Completion, cancel and error all run cleanup and then pick the online or offline state from
 * deviceOnline.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.Parameter
import java.io.File
import java.io.FileOutputStream

internal class RuaFileWriteState(
    context: RuaContext,
    private val deviceOnline: Boolean
) : RuaAbstractState(context) {

    enum class Status {
        INACTIVE,
        WAITING_FOR_FIRMWARE_ENABLE,
        WRITING_FILE,
    }

    var status = Status.INACTIVE
        private set

    /**
     * File write request currently being handled.
     */
    private var fileWriteRequest: FileWriteRequest? = null

    /** Cached file from input stream */
    var cachedFile: File? = null

    init {
        // The callback reads fileWriteRequest, which handlePosMessage sets later. It stays
        // registered until cleanup clears it.
        context.fileWriteProgress = {
            event = FileWritePoiEvent(fileWriteRequest!!.filename, it)
        }
    }

    val eventForTesting: PoiEvent?
        get() = event

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when(posMessage.type) {
            PosRequestMessageType.FILE_WRITE -> {
                val fileWriteRequest = posMessage.data as FileWriteRequest?
                this.fileWriteRequest = fileWriteRequest
                if (fileWriteRequest == null) {
                    throw PoiLibFailureException("Invalid FileWriteRequest")
                }

                // A declared size of zero is rejected before any file or device work starts.
                if (fileWriteRequest.size == 0L) {
                    throw IllegalArgumentException("File [${fileWriteRequest.filename}] is empty!")
                }

                // Only a Boolean true takes the firmware path; a missing or false value goes to
                // saveFile. A non-Boolean value under the key makes the cast throw
                // ClassCastException.
                if ((fileWriteRequest.extraInfo[KEY_FIRMWARE_UPDATE] as Boolean?) == true) {
                    status = Status.WAITING_FOR_FIRMWARE_ENABLE
                    logger.i("Enabling Firmware Install Mode!")
                    context.deviceManager.enableFirmwareUpdateMode(context.ruaMessageResponseHandler)
                } else {
                    saveFile(fileWriteRequest)
                }
            }
            PosRequestMessageType.CANCEL -> {
                // Only cancel if we are writing a file.
                if(status == Status.WRITING_FILE) {
                    context.deviceManager.cancelFirmwareUpdate()
                    goToNextState()
                }
            }
            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        // Any failed device reply throws, whatever the status. The error code is reported as
        // "unknown" when the reply carries none.
        if (!deviceMessage.isSuccess()) {
            val errorCode = deviceMessage.data[Parameter.ErrorCode] ?: "unknown"
            val errorString = "Failed to install firmware: $errorCode"
            throw PoiLibFailureException(errorString)
        }

        when (status) {
            Status.WAITING_FOR_FIRMWARE_ENABLE -> {
                val filename = fileWriteRequest!!.filename
                logger.d("Updating firmware using: $filename")
                // updateFirmware is given a path, so the stream is first copied into the app cache
                // directory. A failed copy is logged and leaves no cached file.
                createCachedFileFromInputStream()
                cachedFile?.let { file ->
                    status = Status.WRITING_FILE
                    context.deviceManager.updateFirmware(file.absolutePath, context.ruaMessageResponseHandler)
                } ?: throw PoiLibFailureException("Failed to resolve file")
            }
            Status.WRITING_FILE -> {
                // Only want to do a state change if success because if we got the 'progress' messages it might not be over
                if (deviceMessage[Parameter.Command] == Command.UpdateFirmware) {
                    logger.i("Success. Waiting for device to power up…")
                    // The device is reported as removed before the transition because it restarts
                    // after the update.
                    context.onDeviceRemoved()
                    goToNextState()
                    event = RequestCompletePoiEvent(
                        resultType = RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                        data = FileWriteResponse(fileWriteRequest!!.filename, resumeSecure = true)
                    )
                }
            }
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * Save to file system. The file will reside in the context's config directory.
     */
    private fun saveFile(fileWriteRequest: FileWriteRequest) {
        status = Status.WRITING_FILE

        val configDir = context.getConfigDir()
        val filename = fileWriteRequest.filename
        // resolveInDirectory throws if the name escapes the config directory. FileOutputStream
        // truncates any existing file of that name.
        val file = resolveInDirectory(configDir, filename)
        fileWriteRequest.inputStream.use { inputStream ->
            FileOutputStream(file).use {outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        // Every entry under the config directory, including the directory itself, is logged with
        // its length.
        configDir.walk().forEach {
            logger.d("${it.absolutePath}: ${it.length()}")
        }
        goToNextState()
        event = RequestCompletePoiEvent(
            resultType = RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
            data = FileWriteResponse(fileWriteRequest.filename, resumeSecure = false)
        )
    }

    private fun createCachedFileFromInputStream() {
        try {
            // cachedFile is assigned before the copy so that the catch block can delete a partial
            // file. A name rejected by resolveInDirectory is also caught and leaves cachedFile
            // null. The caller then throws "Failed to resolve file".
            cachedFile = resolveInDirectory(context.applicationContext.cacheDir, fileWriteRequest!!.filename)
            fileWriteRequest!!.inputStream.use { inputStream ->
                FileOutputStream(cachedFile!!).use { cachedFile ->
                    inputStream.copyTo(cachedFile)
                }
            }
        } catch (e: Exception) {
            logger.e("Error creating file " + e.message, e)
            cachedFile?.delete()
            cachedFile = null
        }
    }

    private fun resolveInDirectory(directory: File, filename: String): File {
        val file = File(directory, filename)
        // The trailing separator stops a sibling directory from passing the prefix test. For
        // example, with directory /data/cfg, the name "../cfg2/x" resolves to /data/cfg2/x. That
        // path does not start with "/data/cfg/", so it is rejected. trimEnd keeps a root directory
        // as "/" rather than "//".
        val basePath = directory.canonicalPath.trimEnd(File.separatorChar) + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw PoiLibFailureException("Invalid file name: $filename")
        }
        return file
    }

    /**
     * Unlike goToNextState, the error path also cancels any firmware update, whatever the status.
     */
    override fun getErrorState(): RuaAbstractState {
        cleanup()
        context.deviceManager.cancelFirmwareUpdate()
        return handleNextState()
    }

    private fun goToNextState() {
        cleanup()
        nextState = handleNextState()
    }

    private fun cleanup() {
        status = Status.INACTIVE
        context.fileWriteProgress = null
        // A cached file exists only on the firmware path; after a plain write cachedFile is still
        // null. A failed delete is logged and does not stop the transition.
        cachedFile?.let {
            if (!it.delete()) {
                logger.e("Unable to delete cached file '${it.path}'")
            }
        }
    }

    private fun handleNextState(): RuaAbstractState {
        return if (deviceOnline) RuaOnlineState(context) else RuaOfflineState(context)
    }

    companion object {
        private const val KEY_FIRMWARE_UPDATE = "isfirmware"
    }
}
