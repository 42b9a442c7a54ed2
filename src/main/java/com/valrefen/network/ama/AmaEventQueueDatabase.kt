/*
 * Declares a store for ecosystem events waiting to be reported, and for each application's
 * timestamps of the last command check and the last command fetch. Implementations decide how
 * these are kept, and addEvent may throw IOException.
 */
package com.valrefen.network.ama

import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.EcosystemEventMessage
import java.io.IOException

/**
 * Ecosystem events waiting to be reported, and the per-application command timestamps.
 */
interface AmaEventQueueDatabase {
    fun setLogger(logger: Logger)

    @Throws(IOException::class)
    fun addEvent(ecosystemEventMessage: EcosystemEventMessage): Boolean

    fun runEvents()

    fun checkPendingEvents(): Int

    fun getLastCheckForCommandsTimestamp(appName: String): Long

    fun updateLastCheckForCommandsTimestamp(appName: String, timestamp: Long): Int

    fun getLastGetCommandsTimestamp(appName: String): Long

    fun updateLastGetCommandsTimestamp(appName: String, timestamp: Long): Int
}
