/*
 * Outcome of running one command: its id, type, success flag and optional error.
 */
package com.valrefen.network.ama.models

data class CommandExecutionResult(
    val commandId: String,
    val commandType: CommandType,
    val isSuccess: Boolean,
    val error: Exception? = null
)
