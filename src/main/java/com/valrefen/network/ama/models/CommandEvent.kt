/*
 * Statuses a command can report, each with an explicit integer code starting at 0.
 */
package com.valrefen.network.ama.models

enum class CommandEvent(val value: Int) {
    Unknown(0),
    Unsupported(1),
    DownloadFailed(2),
    PayloadValidationFailed(3),
    PayloadExecutionStarted(4),
    PayloadExecutionFailed(5),
    PayloadExecutionSucceeded(6),
    Acknowledged(7)
}
