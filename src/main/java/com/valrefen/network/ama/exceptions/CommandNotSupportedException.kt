package com.valrefen.network.ama.exceptions

import com.valrefen.network.ama.models.CommandType

/**
 * A command whose type this device does not run.
 */
class CommandNotSupportedException(val commandType: CommandType) : Exception("Command not supported: $commandType")
