package com.valrefen.network.ama.models

/**
 * Local processing state of a stored command, kept apart from its final outcome.
 */
enum class CommandStatus {

    // Command is in the database and waiting for scheduling or refresh of scheduling on the FP endpoint
    PREPARED,

    // The command has been scheduled and FP has attempted it (but no FP status has been added for the processing that was attempted)
    ATTEMPTED,

    // The command has dependent payload files that are now available but require an update to FP device, deployment, or execution status
    REQUIRES_SERVER_TERMINAL_STATUS_UPDATE
}
