/*
 * Holds the foreground commands and the per-command execution results from one synchronisation
 * pass.
 */
package com.valrefen.network.ama.models

data class SyncAmaCommandsResult(
    val foregroundCommands: List<PreparedCommand>,
    val commandResults: List<CommandExecutionResult>
)
