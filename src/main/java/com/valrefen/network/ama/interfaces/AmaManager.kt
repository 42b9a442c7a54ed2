package com.valrefen.network.ama.interfaces

import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.exceptions.AmaManagerBusyException
import com.valrefen.network.ama.exceptions.CommandInterruptedException
import com.valrefen.network.ama.models.CommandExecutionResult
import com.valrefen.network.ama.models.PreparedCommand
import com.valrefen.network.ama.models.SyncAmaCommandsResult

/**
 * Both sync and execute may throw AmaManagerBusyException, so callers should expect rejection
 * while another operation is running.
 */
interface AmaManager {

    /**
     * Returns the registration id assigned to the device.
     */
    fun getRegistrationId(): String?

    /**
     * This method syncs commands from the ama server, should be called once on app startup to sync ama commands
     * @return SyncAmaCommandsResult a result value contianing the number of commands pulled from the server
     */
    @Throws(AmaManagerBusyException::class, CommandInterruptedException::class)
    fun syncAmaCommandsFromServer(): SyncAmaCommandsResult

    /**
     * This method attempts to execute a command that is associated with prepared command
     */
    @Throws(AmaManagerBusyException::class, CommandInterruptedException::class)
    fun executeCommand(preparedCommand: PreparedCommand): CommandExecutionResult

    /**
     * This method attempts to acquire defined resources like location services the SDK may use
     * Should be called whenever the app loses and gains focus so needed resources are not locked in
     * a manager
     */
    fun performMaintenance()

    /**
     * This method sets up a logger for the SDK, which gives the user an option to decide what they want to do with
     * logs coming from the sdk
     * @param logger Logger A class that implements the Logger interface
     */
    fun setLogger(logger: Logger)

    /**
     * This method registers a sync ama commands callback with the SDK, this is intendended to give
     * an interface of resources to the app from the SDK
     * @param syncAmaCommandsCallback SyncAmaCommandsCallback A class that implements the
     * SyncAmaCommandsCallback interface
     */
    fun registerSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback)

    /**
     * This method unregisters a sync ama commands callback with the SDK
     * Should be used as a safety procedure to make sure an object where an interface exists has
     * not been garbage collected
     * @param syncAmaCommandsCallback SyncAmaCommandsCallback A class that implements the
     * SyncAmaCommandsCallback interface
     */
    fun unregisterSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback)

    /**
     * This clears credentials from the server
     * @return boolean true when credentials are cleared successfully, false if there was an error
     */
    fun clearCredentials(): Boolean

    /**
     * This activates the device, should be run before the app is ready to accept manager commands
     * @return boolean true when the device is activated successfully, false if not
     */
    @Throws(AmaApiException::class)
    fun activate(activationKey: String, alias: String? = null): Boolean
}
