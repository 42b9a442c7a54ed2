package com.valrefen.network.ama.models

import java.io.File

/**
 * What a command's device side produced: its terminal status, and a file to upload, a folder to
 * download into, or the error.
 */
class CommandExecutionData(
    terminalStatus: CommandTerminalStatus,
    val downloadLocation: String? = null,
    downloadFile: File? = null,
    data: File? = null,
    errorData: Exception? = null
) {
    val commandTerminalStatus = terminalStatus
    val file: File? = downloadFile ?: data
    val error: Exception? = errorData
}
