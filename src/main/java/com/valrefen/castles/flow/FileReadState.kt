/*
 * Serves one device file listing request from the POS and then hands control back to the state it
 * came from. A DEVICE_FILES_INFO request moves status from INACTIVE to READING_FILES and reads the
 * files synchronously through the file manager. The result goes out as a RequestCompletePoiEvent
 * and nextState becomes previousState. While status is not INACTIVE, further requests only get an
 * informational event, and device messages are never acted on.
 */
package com.valrefen.castles.flow

import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.io.CastlesFileManager
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent

class FileReadState(
    context: CastlesContext,
    private val previousState: AbstractCastlesState,
    private val fileManager: CastlesFileManager
) : AbstractCastlesState(context) {

    enum class Status {
        INACTIVE,
        READING_FILES
    }

    /**
     * Set to READING_FILES before the read and never set back in this class, so each instance
     * serves one request.
     */
    private var status = Status.INACTIVE

    constructor(context: CastlesContext, previousState: AbstractCastlesState) : this(
        context,
        previousState,
        context.channel.fileManager
    )

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)

        when (posMessage.type) {
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                if (status != Status.INACTIVE) {
                    event = InformationalPoiEvent("Pos request ignored because in middle of op: ${status.name}")
                } else {
                    status = Status.READING_FILES
                    // A null or differently typed payload makes this cast throw.
                    getFiles(posMessage.data as PoiDeviceFilesRequest)
                }
            }
            else -> event = InformationalPoiEvent("Message not supported at this time: ${posMessage.type}")
        }
    }

    override fun handleDeviceMessage(deviceMessage: CastlesMessage?) {
        logDeviceMessage(deviceMessage)

        when (deviceMessage) {
            else -> event = InformationalPoiEvent("Message not supported at this time: $deviceMessage")
        }
    }

    private fun getFiles(poiDeviceFilesRequest: PoiDeviceFilesRequest) {
        val fileData = fileManager.getFiles(poiDeviceFilesRequest)
        logger.i("File content retrieval complete.")

        nextState = previousState
        // Set after nextState, so the completion event goes out as control returns to
        // previousState.
        event = RequestCompletePoiEvent(
            RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO,
            PoiDeviceFilesData(fileData)
        )
    }
}
