package com.valrefen.network.ama.testing

/**
 * The step of a command execution that a test forces to fail.
 */
enum class AmaTestingExecutionErrorStep {
    FAILED_ACK,
    FAILED_REPORT_EXECUTION_START,
    FAILED_UPLOAD,
    FAILED_DOWNLOAD,
    FAILED_FINAL_COMMAND_REPORTING_EVENT
}
