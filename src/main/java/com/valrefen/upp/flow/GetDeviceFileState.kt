package com.valrefen.upp.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.util.ByteScanner
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.upp.UppConstants
import com.valrefen.upp.UppContext
import com.valrefen.upp.UppMessage
import com.valrefen.upp.UppMessageId
import com.valrefen.upp.file.FileContentsHelper
import java.io.FileNotFoundException

/**
 * Generic state that will allow to load device files from within the context of a running transaction.
 * This is for files provided by the device.
 *
 * @param returnPosMessage [PosRequestMessage] to be passed on to the next state when the file is done reading.
 * @param returnState [DeviceState] that will be activated once the file is done reading.
 * @param onFileContents callback that will get invoked once the file has been parsed back.
 */
open class GetDeviceFileState internal constructor(
        val context: UppContext,
        private val fileReadHelper: FileContentsHelper,
        private val onFileContents: (String) -> Unit,
        private val returnPosMessage: PosRequestMessage,
        private val returnState: AbstractUppDeviceState
) : AbstractUppDeviceState(context) {

    @Throws(PoiLibFailureException::class)
    override fun init() {
        startReadingFile()
    }

    @Throws(PoiLibFailureException::class)
    override fun handleDeviceMessage(uppMessage: UppMessage?) {
        // A null message is ignored, and no further request is sent.
        if (uppMessage == null) return
        when (status) {
            Status.READING_FILE -> if (handleReadingUppConfig(uppMessage)) passPosMessageAndReturnToPreviousState()
        }
    }

    private fun passPosMessageAndReturnToPreviousState() {
        passPosRequestMessageToNextState(returnPosMessage)
        nextState = returnState
    }

    private fun startReadingFile() {
        context.logger.i("Attempting to load [${fileReadHelper.filename}] from device")
        context.writeMessage(UppMessageId.GET_FILE_CONTENTS, fileReadHelper.nextRequestMessagePayload)
    }

    internal enum class Status {
        READING_FILE
    }

    /**
     * Status never changes, so every device message is treated as part of the file read.
     */
    internal val status =
        Status.READING_FILE

    private fun handleReadingUppConfig(uppMessage: UppMessage): Boolean {
        try {
            // False means more chunks remain. The next chunk is requested and the state stays
            // active.
            if (!fileReadHelper.parseResponseMessage(uppMessage)) {
                // We need to keep reading
                context.writeMessage(
                    UppMessageId.GET_FILE_CONTENTS,
                    fileReadHelper.nextRequestMessagePayload
                )
                return false
            }

            val rawMessage = fileReadHelper.finalResponse

            val parsedFile = ByteScanner(ImmutableByteBuffer.create(rawMessage), UppConstants.UPP_CHARSET)
                .readRestAsBuffer()
                .parseAsString(UppConstants.UPP_CHARSET)

            // The callback runs only once the whole file has been received and decoded.
            onFileContents.invoke(parsedFile)
            return true
        } catch (e: Exception) {
            // A FileNotFoundException cause is logged as a missing file. Other exceptions log
            // their message instead.
            if (e.cause is FileNotFoundException) {
                context.logger.i("Could not retrieve [${fileReadHelper.filename}] " +
                        "from device")
            } else {
                context.logger.i("Could not retrieve [${fileReadHelper.filename}] due to the " +
                        "following exception: ${e.message}")
            }
        }
        // Reached only after an exception. Returning true still passes the POS message back and
        // resumes the previous state, without calling onFileContents.
        return true
    }
}
