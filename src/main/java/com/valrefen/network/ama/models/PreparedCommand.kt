/*
 * Holds an immutable snapshot of one command's processing state: its type, payload, reporting
 * event, status, attempt counters, execution times and download path. Identity rests on commandId
 * alone, so equals and hashCode agree and any collection dedupes by it.
 */
package com.valrefen.network.ama.models

import java.util.Date

class PreparedCommand(
    val commandId: String,
    val commandType: CommandType,
    val command: Command?,
    val commandReportingEvent: CommandEvent?,
    val status: CommandStatus,
    val terminalStatus: CommandTerminalStatus?,
    val terminalStatusReportingAttempts: Int = 0,
    val executionAttempts: Int = 0,
    val lastExecutionStartTime: Date?,
    val lastExecutionEndTime: Date?,
    val localDownloadPath: String?,
    val dateAdded: Date?
    ) {

    /**
     * Two instances with the same commandId are equal even when their status, counters or
     * timestamps differ, so a set keeps only one per command.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreparedCommand) return false

        if (commandId != other.commandId) return false

        return true
    }

    /**
     * Hashing only commandId keeps this consistent with equals; mixing in other fields would split
     * equal instances across hash buckets.
     */
    override fun hashCode(): Int {
        return commandId.hashCode()
    }

    override fun toString(): String {
        return "PreparedCommand(" +
                "commandId='$commandId', " +
                "commandType=$commandType, " +
                "command=$command, " +
                "commandReportingEvent=${commandReportingEvent?.name}, " +
                "status=$status, " +
                "terminalStatus=$terminalStatus, " +
                "terminalStatusReportingAttempts=$terminalStatusReportingAttempts, " +
                "executionAttempts=$executionAttempts, " +
                "lastExecutionStartTime=$lastExecutionStartTime, " +
                "LastExecutionEndTime=$lastExecutionEndTime, " +
                "localDownloadPath=$localDownloadPath, " +
                "dateAdded=$dateAdded" +
                ")"
    }
}
