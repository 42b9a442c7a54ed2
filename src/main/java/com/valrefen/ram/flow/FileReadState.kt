/*
 * Reads files from the device's /HOST/ directory one at a time and reports a CRC hash for each.
 * The display messages form a loop in which Clear shows the next file name, the DisplayText reply
 * starts the read, and the read result records the hash and sends Clear again. fileId is the
 * cursor shared by the show and read steps. If no names are given, the directory listing supplies
 * them first. Once every file is hashed, the hash list is emitted as a DEVICE_FILES_INFO event and
 * the state moves to the online or offline state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFile
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamListHandler
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamReadHandler
import com.valrefen.ram.getCrcHash

class FileReadState(
    context: RamContext,
    private val deviceOnline: Boolean,
    private var files: Array<String>
) : AbstractRamState(context) {
    private val fileHashList = mutableListOf<PoiDeviceFile>()
    private var fileId = 0
    private lateinit var readHandler: RamReadHandler
    private lateinit var listHandler: RamListHandler

    /**
     * Errors lead to the same next state as a successful read.
     */
    override fun getErrorState(): DeviceState<RamMessage> = stateAfterRead

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, "N/A")
        if (posMessage.type == PosRequestMessageType.DEVICE_FILES_INFO && !context.waitingForScreensaver()) {
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if (deviceMessage !is RamMessage.DataFileCommand.ReadLargeDataFile) {
            logDeviceMessage(deviceMessage, "N/A")
        }

        when (deviceMessage) {
            is RamMessage.Display.IdleScreen -> {
                context.writeMessage(RamMessage.Display.StopIdleScreen)
            }
            is RamMessage.Display.StopIdleScreen -> {
                context.writeMessage(RamMessage.Display.Clear)
            }
            is RamMessage.DataFileCommand.ListFiles -> {
                // Parse failures become error code 3130 naming the path; a null result leaves the
                // state waiting without advancing.
                val output = try {
                    listHandler.parseReadResponse(deviceMessage)
                } catch (e: Exception) {
                    throw PoiLibFailureException("File ${deviceMessage.path} could not be read.", 3130, e)
                }
                if (output != null) {
                    // An empty listing makes showNextFile finish at once with an empty hash list.
                    files = output.toTypedArray()
                    showNextFile()
                }
            }
            is RamMessage.Display.Clear -> {
                // An empty files array can only be the initial one, so the directory is listed;
                // later Clear replies come from the read loop and show the next file.
                if (files.isEmpty()) {
                    listHandler = RamListHandler(context, FILE_PATH)
                    listHandler.start()
                } else {
                    showNextFile()
                }
            }
            is RamMessage.DisplayText -> {
                readNextFile()
            }
            is RamMessage.DataFileCommand.ReadLargeDataFile -> {
                val output = try {
                    readHandler.parseReadResponse(deviceMessage)
                } catch (e: Exception) {
                    throw PoiLibFailureException("File ${deviceMessage.path} could not be read.", 3130, e)
                }
                if (output != null) {
                    val hash = output.getCrcHash()
                    // The hash is paired with files[fileId] before fileId is incremented, so names
                    // and hashes stay in the same order.
                    fileHashList.add(PoiDeviceFile(files[fileId], hash))

                    fileId++
                    context.writeMessage(RamMessage.Display.Clear)
                }
            }
            else -> {
                // no-op
            }
        }
    }

    private fun showNextFile() {
        if (fileId < files.size) {
            val displayFileMessage = RamMessage.DisplayText(context.config.language.fileRead(files[fileId]))
            context.writeMessage(displayFileMessage)
        } else {
            fileReadComplete()
        }
    }

    private fun readNextFile() {
        if (fileId < files.size) {
            // For example, a file named A.TXT is read from /HOST/A.TXT.
            readHandler = RamReadHandler(context, FILE_PATH + files[fileId])
            readHandler.start()
        } else {
            fileReadComplete()
        }
    }

    private fun fileReadComplete() {
        val onOffline = if (deviceOnline) {
            "online"
        } else {
            "offline"
        }
        context.logger.d("Returning to $onOffline state!")
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO, PoiDeviceFilesData(fileHashList)))
        setNextState(stateAfterRead)
    }

    /**
     * A getter, so each access builds a new target state.
     */
    private val stateAfterRead: DeviceState<RamMessage>
        get() = if (deviceOnline) {
            OnlineState(context)
        } else {
            OfflineState(context, true, false)
        }

    private companion object {
        const val FILE_PATH = "/HOST/"
    }
}
