package com.valrefen.network.ama.interfaces

import android.content.pm.PackageManager
import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.EcosystemEventMessage
import java.io.IOException
import java.net.URL
import java.util.Date

/**
 * Public SDK surface. Methods declaring AmaApiException report failures by throwing rather than
 * through their return value.
 */
interface AmaApi {

    /**
     * Sets the AMA server url. The url passed in here must be in the format
     * https://host:port/
     */
    @Throws(IOException::class)
    fun setURL(url: URL)

    /**
     * Enables the SDK to run with a logger. When set, the SDK will send diagnostic
     * logs to it.
     */
    fun setLogger(logger: Logger)

    /**
     * This method sets up the AMA SDK with permission to read and write from and to external
     * storage. Unless this method is called the AMA SDK will be limited to only reading and
     * writing from and to internal storage.
     */
    fun externalFileReadWritePermissionsGranted()

    /**
     * Returns true if the device has already been activated. This is used to provide information
     * to the calling application if it should call the activate() method.
     */
    fun deviceActivated(): Boolean

    /**
     * All ama pim provisioning advisor stores are identified by an activation key.
     * The activation key is generated in the ama pim provisioning advisor instance. Map or column
     * mapping must be set in the ama pim provisioning advisor instance prior to calling this API.
     * clearCredentials() must be called to de-activate individual devices prior to calling.
     * Parameters:
     *      activationKey - the activation key of the ama pim provisioning advisor store of the
     *      given device. Please note only ASCII letters and [0-9],[',/,:,_] are supported in the
     *      activation key.
     *      alias - a unique identifier for device in a multi device payment advisor store.
     */
    @Throws(AmaApiException::class)
    fun activate(activationKey: String, alias: String? = null): Boolean

    /**
     * Clears AMA server provisioned credentials.
     */
    fun clearCredentials(): Boolean

    /**
     * All devices which have been provisioned, or "activated", in the payment advisor will be
     * classified by a registration id. This registration id will be unique to the device and
     * is assigned when the device is activated with the payment advisor server. This ID can be
     * provided so credentials can be provisioned against the device for several API calls.
     */
    fun getRegistrationId(): String?

    /**
    * To check for commands immediately, reset the command timer to zero.
    * returns the maximum interval, in seconds, the SDK will wait before checking for commands.
    */
    @Throws(AmaApiException::class)
    fun checkForCommands(): Int

    /**
     * Fetches the current command pool or a set of commands against the device.
     */
    @Throws(AmaApiException::class)
    fun getCommands(): List<Command>

    /**
     * Shows the date and time when the AmaSDK will attempt to check for new commands.
     */
    fun getCommandTimerEndDate(): Date?

    /**
     * Once all ecosystem interactions have been completed, the responsible AMA interface manager
     * may use the reportEcosystemEvent function to provide the objects to the AMA SDK for
     * upstream submission to the payment advisor server.
     */
    @Throws(AmaApiException::class, PackageManager.NameNotFoundException::class, IOException::class)
    fun reportEcosystemEvent(ecosystemEventMessage: EcosystemEventMessage): Int

    /**
     * Once a command has been executed, and the additional data, if applicable, is attached to
     * the command, a command event message should be created and this API should be called to
     * send the message to the ama pim provisioning advisor store to update command status.
     */
    @Throws(AmaApiException::class)
    fun reportCommandEvent(commandEventMessage: CommandEventMessage)

    /**
     * On startup, after a device consumes command payload files from other services, this API
     * will call start the IPC flow of sending the command payload responses to the store.
     * This is best called on the applications on create() or start() method. In practice this method
     * can be called on app foreground, however care must be taken on how frequently this method
     * is called to avoid a blocking operation for the UI thread.
     * The payment advisor provisioning manager should never call this method if an ecr has not
     * been established.
     */
    fun runPendingEvents()
}
