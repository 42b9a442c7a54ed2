package com.valrefen.network.ama.interfaces

import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandParameters
import com.valrefen.network.ama.models.CommandType

/**
 * Runs the device side of a command for the AMA manager and tells it where the result lies.
 */
interface CommandExecutionCallback {
    fun executeCommand(command: CommandType, commandParameters: CommandParameters? = null): CommandExecutionData
}
