package com.valrefen.network.ama.testing

/**
 * Lets a test choose, per command id, which execution step fails.
 */
interface AmaTestingManager {
    fun addTestingCommandExecutionCallback(action: (commandId: String) -> AmaTestingExecutionErrorStep)

    fun removeTestingCommandExecutionCallback()
}
