/*
 * Implements the AMA client: device activation against the authorization server, polling and
 * fetching commands, reporting command status, and posting ecosystem events. Each request runs
 * over an HttpURLConnection built by urlConnectionBase and closed by runWithDisconnect.
 * AmaKeystore holds the credentials, the server URL, the alias, the last reported app version and
 * the event-8 flag. AmaEventQueueDatabase holds the per-application command timestamps and the
 * event queue, and it is constructed with a reference to this instance. The command and event
 * requests throw IllegalStateException when no credentials are stored, so activate has to succeed
 * first.
 */
package com.valrefen.network.ama

import android.content.Context
import android.content.pm.PackageManager
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiEcosystemEventException
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.InternalAmaApi
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.Count
import com.valrefen.network.ama.models.Credentials
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.KeyValue
import com.valrefen.network.ama.models.requests.CommandEventRequest
import com.valrefen.network.ama.models.requests.EcosystemEventRequest
import com.valrefen.network.utils.runWithDisconnect
import com.valrefen.network.utils.sanitize
import com.valrefen.network.utils.urlConnectionBase
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import java.net.HttpURLConnection.HTTP_OK
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal const val AMA_API_BASE = "assetmanagement/api/v1/"
internal const val COMMANDS_URL = AMA_API_BASE + "cmd/commands/"
internal const val CHECK_COMMANDS_URL = AMA_API_BASE + "cmd/commands/check/"
internal const val REPORT_EVENTS_URL = AMA_API_BASE + "eco/events/"
internal const val RUN_EVENTS_URL = AMA_API_BASE + "run/event/"
internal const val ACTIVATE_URL = "authorizationserver/auth/activationkeys/"

internal const val AUTO_ACK_QUERY = "AutoAck"
internal const val APPLICATION_NAME_QUERY = "ApplicationName"

internal const val USER_AGENT_VALUE = "FPAndroidAmaLib/1.11.1"

/**
 * 300000 ms, the five-minute wait applied separately to command checks and to command fetches.
 */
private const val MIN_CHECK_INTERVAL_MILLIS = 5 * 60 * 1000

/**
 * The ISO 8601 UTC form of the date, as the AMA events carry it in generateDateUtc.
 */
internal fun formatUtc(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

/**
 * One instance serves both interfaces. By default amaKeystore is built from context, filesDir and
 * the raw constructor logger, not the LogShim wrapper.
 */
class AmaApiImpl @Throws(IOException::class) constructor(
    private val context: Context,
    private val baseURL: URL?,
    filesDir: String,
    private val applicationName: String,
    defaultLogger: Logger?,
    private val debugLogging: Boolean = false,
    private val amaKeystore: AmaKeystore = AmaKeystore(context, filesDir, defaultLogger)
) : InternalAmaApi, AmaApi {
    // The stored keystore URL takes priority over the constructor URL, so once a URL is stored, a
    // different baseURL passed at a later construction is ignored.
    private val amaBaseUrl: URL?
        get() = amaKeystore.getURL() ?: baseURL

    // Starts as a LogShim around the constructor logger, and setLogger replaces it as a whole.
    private var logger: Logger

    // Read from the keystore on every access, so an alias stored by activate applies to the next
    // event report.
    private val aliasFromFile: String?
        get() = amaKeystore.getAlias()

    companion object {
        private const val CONTENT_TYPE = "Content-Type"
        private const val APPLICATION_JSON = "application/json"
        private const val ACCEPT = "Accept"
        private const val REQUEST_GET = "GET"
        private const val REQUEST_POST = "POST"
        private const val REQUEST_PUT = "PUT"
        private const val AUTO_ACK = "AutoAck"
        private const val KEY_APPLICATION_VERSION = "ApplicationVersion"
        private const val MACHINE_NAME = "MachineName"

        // When an alias is stored, every entry with one of these keys is removed from the machine
        // attributes and a single MachineName entry is added.
        private val reportedMachineNameKeys =
            arrayOf(
                MACHINE_NAME,
                "NetBIOSName",
                "WorkstationId"
            )
    }

    // Holds the last check and fetch timestamps for each application name, along with the pending
    // ecosystem events.
    val amaEventQueueDb: AmaEventQueueDatabase

    init {
        this.logger = LogShim(defaultLogger)

        // re-populate stored URL if passed in during construction
        if (baseURL != null && amaKeystore.getURL() == null) {
            amaKeystore.setURL(baseURL)
        }

        // Created last, after logger has been assigned, because it receives both that logger and
        // this instance.
        amaEventQueueDb = AmaEventQueueDatabaseImpl(context, this, logger)
    }

    /**
     * Set the logger
     * @param logger custom logger or Android Log
     */
    override fun setLogger(logger: Logger) {
        // Passes the logger to the queue database and the keystore so all three log the same way;
        // unlike the constructor, it applies no LogShim wrapper.
        this.logger = logger
        amaEventQueueDb.setLogger(logger)
        amaKeystore.logger = logger
    }

    /**
     * Delete Credentials
     * @return true if successful
     */
    override fun clearCredentials(): Boolean {
        return amaKeystore.clearCredentials()
    }

    /**
     * Whether this device has been previously activated
     * @return true if credentials exist in key store
     */
    override fun deviceActivated(): Boolean =
        amaKeystore.getCredentials() != null

    /**
     * Activate device by contacting an AMA server
     * @param activationKey a activationKey generated from the AMA server to activate this machine ie C4DQN376VR
     * @param alias name for this machine ie "POS 1"
     * @return true if successfully activated
     */
    @Throws(AmaApiException::class)
    override fun activate(activationKey: String, alias: String?): Boolean =
        (amaBaseUrl ?: throw AmaApiException("No URL set!"))
            .let { amaBaseUrl ->
                val body = "\"$activationKey\"".toByteArray(StandardCharsets.UTF_8)
                // The body is the activation key as a bare JSON string; for example, C4DQN376VR
                // becomes the 12 bytes "C4DQN376VR", quotes included.
                urlConnectionBase(
                    amaBaseUrl,
                    "authorizationserver/auth/activationkeys/"
                ).runWithDisconnect {
                    logger.d("POST $url\n ${String(body)}")
                    setRequestProperty(CONTENT_TYPE, APPLICATION_JSON)
                    setRequestProperty(ACCEPT, APPLICATION_JSON)
                    setRequestProperty("User-Agent", "FPAndroidAmaLib/1.11.1")
                    // Fixes Content-Length to the encoded body size; it must be set before
                    // outputStream is first requested, because that call connects.
                    setFixedLengthStreamingMode(body.size)
                    AmaApiUtils.logHeaders(this, logger, debugLogging)
                    requestMethod = REQUEST_POST
                    doOutput = true
                    val out = BufferedOutputStream(outputStream)
                    out.write(body)
                    out.close()
                    // Reading responseCode sends the request and waits for the status line.
                    logger.d(responseCode.toString())
                    if (responseCode == HTTP_OK) {
                        // A body that does not parse is not treated as an error: nothing is
                        // stored, and the result comes from deviceActivated, which reports whether
                        // any credentials exist, including ones from an earlier activation.
                        Credentials.parse(AmaApiUtils.readToUTF8String(inputStream))
                            ?.let { credentials ->
                                amaKeystore.storeCredentials(credentials)
                                // The URL that issued the credentials is stored alongside them,
                                // and from then on setURL refuses to replace it.
                                amaKeystore.setURL(amaBaseUrl)
                                // A null alias leaves any previously stored alias in place.
                                alias?.let { amaKeystore.setAlias(it) }
                            }
                        deviceActivated()
                    } else {
                        val errorBody = AmaApiUtils.readToUTF8String(errorStream)
                        // Any status other than 200 throws and includes the server's error body in
                        // the message.
                        throw AmaApiException("Failed to activate! Error code: $responseCode.\n$errorBody")
                    }
                }
            }

    /**
     * Check for new commands
     *
     * **Wait Timer** active for 5 minutes after a command check or get command request
     *
     * @return command count or 0 if wait timer active
     */
    @Throws(AmaApiException::class)
    override fun checkForCommands(): Int {
        // The URL is checked before the credentials, so a missing URL raises AmaApiException while
        // missing credentials raise IllegalStateException.
        val base = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val credentials = amaKeystore.getCredentials()
            ?: throw IllegalStateException("Credentials required, activate device!")

        // Returns 0 without sending a request while the wait is active; for example, with the last
        // check stamped at T, every call before T + 300000 ms returns 0 and logs the next allowed
        // time.
        if (isSleepTimerActive(
                amaEventQueueDb.getLastCheckForCommandsTimestamp(applicationName),
                "Cannot check for commands more frequently than 5 minutes."
            )
        ) return 0

        // lock next event
        amaEventQueueDb.updateLastCheckForCommandsTimestamp(
            applicationName,
            System.currentTimeMillis()
        )

        // The path ends with the registration id from the stored credentials, and the query
        // carries the application name.
        return urlConnectionBase(
                base,
                "assetmanagement/api/v1/cmd/commands/check/" + credentials.registrationId,
                arrayListOf(Pair("ApplicationName", applicationName))
            ).runWithDisconnect {
                logger.d("$REQUEST_GET $url")
                AmaApiUtils.setBasicAuthHeader(this, credentials)
                AmaApiUtils.setApplicationName(this, applicationName)
                setRequestProperty("User-Agent", "FPAndroidAmaLib/1.11.1")
                AmaApiUtils.logHeaders(this, logger, debugLogging)
                // Set before responseCode is read, because that read sends the request.
                requestMethod = REQUEST_GET
                if (responseCode == HTTP_OK) {
                    val responseBody = AmaApiUtils.readToUTF8String(inputStream)
                    logger.d("$responseCode $responseBody")
                    // Only the count field of the parsed body is returned.
                    Count.parse(responseBody).count
                } else {
                    val errorBody = AmaApiUtils.readToUTF8String(errorStream)
                    throw AmaApiException("Failed to check commands! Error code: $responseCode.\n${errorBody}")
                }
            }
    }

    /**
     * Get new commands
     *
     * **Wait Timer** active for 5 minutes after a command check or get command request
     *
     * @return commands or empty list if wait timer active
     */
    @Throws(AmaApiException::class)
    override fun getCommands(): List<Command> {
        val base = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val credentials = amaKeystore.getCredentials()
            ?: throw IllegalStateException("Credentials required, activate device!")

        // Uses its own timestamp, separate from the one checkForCommands uses, so a check does not
        // delay a fetch and a fetch does not delay a check.
        if (isSleepTimerActive(
                amaEventQueueDb.getLastGetCommandsTimestamp(applicationName),
                "Cannot get commands more frequently than 5 minutes."
            )
        ) return listOf()

        // lock next event
        amaEventQueueDb.updateLastGetCommandsTimestamp(applicationName, System.currentTimeMillis())
        // The timestamp was written just above, before the request, so a fetch that fails still
        // starts the five-minute wait.
        return urlConnectionBase(
                base,
                "assetmanagement/api/v1/cmd/commands/" + credentials.registrationId,
                arrayListOf(
                    Pair("ApplicationName", applicationName),
                    Pair(AUTO_ACK, "false")
                )
            ).runWithDisconnect {
                logger.d("$REQUEST_GET $url")
                AmaApiUtils.setBasicAuthHeader(this, credentials)
                AmaApiUtils.setApplicationName(this, applicationName)
                setRequestProperty("User-Agent", "FPAndroidAmaLib/1.11.1")
                AmaApiUtils.logHeaders(this, logger, debugLogging)
                requestMethod = REQUEST_GET
                logger.d(responseCode.toString())
                when (responseCode) {
                    HTTP_OK -> {
                        val responseBody = AmaApiUtils.readToUTF8String(inputStream)
                        // Without debugLogging, only the sanitized form is logged; the raw body is
                        // still what gets parsed.
                        if (debugLogging) {
                            logger.d("$responseCode $responseBody")
                        } else {
                            logger.d("$responseCode ${responseBody.sanitize()}")
                        }
                        Command.parseList(responseBody)
                    }
                    // A 204 means there are no commands and gives an empty list rather than an
                    // error.
                    HTTP_NO_CONTENT -> {
                        listOf()
                    }
                    else -> {
                        val errorBody = AmaApiUtils.readToUTF8String(errorStream)
                        throw AmaApiException("Failed to get commands! Error code: $responseCode.\n${errorBody}")
                    }
                }
            }
    }

    /**
     * Report command status to AMA server
     */
    @Throws(AmaApiException::class)
    override fun reportCommandEvent(commandEventMessage: CommandEventMessage) {
        val base = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val credentials = amaKeystore.getCredentials()
            ?: throw IllegalStateException("Credentials required, activate device!")
        // Takes the status value and response text from the message and stamps the report with the
        // current time in UTC; the URL path uses the command id, not the registration id.
        val body = CommandEventRequest(
            commandEventMessage.commandEvent.value,
            credentials.registrationId,
            formatUtc(Calendar.getInstance().time)
        ).apply {
            this.applicationName = this@AmaApiImpl.applicationName
            this.responseText = commandEventMessage.responseText
        }.toJson().toByteArray(StandardCharsets.UTF_8)
        urlConnectionBase(
            base,
            "assetmanagement/api/v1/cmd/commands/" + commandEventMessage.commandId
        ).runWithDisconnect {
            logger.d("$REQUEST_PUT $url\n ${String(body)}")
            AmaApiUtils.setBasicAuthHeader(this, credentials)
            AmaApiUtils.setApplicationName(this, applicationName)
            setRequestProperty(CONTENT_TYPE, APPLICATION_JSON)
            setRequestProperty("User-Agent", "FPAndroidAmaLib/1.11.1")
            requestMethod = REQUEST_PUT
            doOutput = true
            setFixedLengthStreamingMode(body.size)
            AmaApiUtils.logHeaders(this, logger, debugLogging)
            val out = BufferedOutputStream(outputStream)
            out.write(body)
            out.close()
            logger.d(responseCode.toString())
            // On 200 the response body is left unread; any other status throws with the error
            // body.
            if (responseCode == HTTP_OK) {
                // no output
            } else {
                val errorBody = AmaApiUtils.readToUTF8String(errorStream)
                throw AmaApiException("Failed to report command! Error code: $responseCode.\n$errorBody")
            }
        }
    }

    @Throws(AmaApiException::class, PackageManager.NameNotFoundException::class, IOException::class)
    override fun reportEcosystemEvent(ecosystemEventMessage: EcosystemEventMessage): Int {
        // Queued events are run first, before the new event is handled.
        amaEventQueueDb.runEvents()

        // When addEvent returns false, the event is sent directly and the server's count is
        // returned; when it returns true, the event was taken by the queue, the queue is run again
        // and 0 is returned.
        return if (!amaEventQueueDb.addEvent(ecosystemEventMessage)) {
            reportEcosystemEventToServer(ecosystemEventMessage)
        } else {
            amaEventQueueDb.runEvents()
            0
        }
    }

    // Gives the last fetch time plus 300000 ms while that moment is still ahead, and null after
    // it; only the getCommands timestamp is consulted, not the check timestamp.
    override fun getCommandTimerEndDate(): Date? {
        var nextTimestamp: Long? = amaEventQueueDb.getLastGetCommandsTimestamp(applicationName)
        if (!isSleepTimerActive(nextTimestamp!!)) {
            nextTimestamp = null
        }

        return nextTimestamp?.let { Date(it + MIN_CHECK_INTERVAL_MILLIS) }
    }

    override fun runPendingEvents() {
        amaEventQueueDb.runEvents()
    }

    // Null until activation has stored credentials.
    override fun getRegistrationId(): String? {
        return amaKeystore.getCredentials()?.registrationId
    }

    /**
     * Sets the context that external file read/write permissions have successfully been granted by the user
     */
    override fun externalFileReadWritePermissionsGranted() {
        amaKeystore.externalFileReadWritePermissionsGranted()
    }

    /**
     * Sets the AMA server URI if not set during construction
     * @param url AMA server URI
     */
    @Throws(IOException::class)
    override fun setURL(url: URL) {
        // Any stored URL, whether it came from construction or from activation, blocks the change,
        // and the call only logs a warning.
        amaKeystore.getURL()
            ?.let {
                logger.w("AMA Credentials already present tied to: $it, please clear credentials.")
                return
            }

        amaKeystore.setURL(url)
    }

    @Throws(AmaApiException::class, PackageManager.NameNotFoundException::class, IOException::class)
    override fun reportEcosystemEventToServer(ecosystemEventMessage: EcosystemEventMessage): Int {
        val base = amaBaseUrl ?: throw AmaApiException("No URL set!")
        val credentials = amaKeystore.getCredentials()
            ?: throw IllegalStateException("Credentials required, activate device!")

        // While the keystore's event-8 flag is true, a RegisterNewApp throws before any request is
        // sent; a null flag counts as not sent.
        if (ecosystemEventMessage.ecosystemEvent == EcosystemEvent.RegisterNewApp &&
            amaKeystore.getEvent8Sent() == true) {
            logger.d("Event 8 already sent to server, exiting reportEcosystemEvent flow.")
            throw AmaApiEcosystemEventException("Ecosystem event type 8 has already been reported.")
        }

        // Resolved once, so the same sanitized version is compared for AppVersionChanged, sent in
        // the body, and stored after a success.
        val eventVersion = liftVersionName(ecosystemEventMessage)

        if (ecosystemEventMessage.ecosystemEvent == EcosystemEvent.AppVersionChanged) {
            // An AppVersionChanged whose version equals the stored one throws without sending a
            // request.
            if (amaKeystore.isAppVersionSame(eventVersion)) {
                logger.d("Stored application version and current application version match. Exiting reportEcosystemEvent flow for event type 9.")
                throw AmaApiEcosystemEventException("Ecosystem event type 9 has already been reported.")
            }
        }

        val body = EcosystemEventRequest(
            ecosystemEventMessage.ecosystemEvent.value,
            credentials.registrationId,
            formatUtc(Calendar.getInstance().time)
        ).apply {
            this.applicationName = this@AmaApiImpl.applicationName
            this.deviceIdentifier = ecosystemEventMessage.deviceId
            // Any ApplicationVersion entries from the caller are replaced by exactly one entry
            // carrying eventVersion; a null attribute list stays null, and then no version is
            // sent.
            this.applicationData = ecosystemEventMessage.applicationAttributes?.filter {
                it.key != "ApplicationVersion"
            }?.toMutableList()?.apply {
                add(KeyValue(KEY_APPLICATION_VERSION, eventVersion))
            }
            // machine name keys are only replaced when an alias is stored
            this.machineData = ecosystemEventMessage.machineAttributes?.toMutableList()?.apply {
                aliasFromFile?.let { alias ->
                    removeAll { it.key in reportedMachineNameKeys }
                    add(KeyValue(MACHINE_NAME, alias))
                }
            }
            this.responseText = ecosystemEventMessage.responseText
            this.eventData = ecosystemEventMessage.eventData
            this.aggregateName = ecosystemEventMessage.aggregateName
        }.toJson().toByteArray(StandardCharsets.UTF_8)

        // The endpoint is chosen by event type: RegisterNewApp and later events use the run path,
        // and earlier ones use the eco path.
        return urlConnectionBase(
            base,
            getEndpoint(ecosystemEventMessage.ecosystemEvent)
        ).runWithDisconnect {
            logger.d("$REQUEST_POST $url\n ${String(body)}")
            AmaApiUtils.setBasicAuthHeader(this, credentials)
            AmaApiUtils.setApplicationName(this, applicationName)
            setRequestProperty(CONTENT_TYPE, APPLICATION_JSON)
            setRequestProperty("User-Agent", "FPAndroidAmaLib/1.11.1")
            setFixedLengthStreamingMode(body.size)
            AmaApiUtils.logHeaders(this, logger, debugLogging)
            requestMethod = REQUEST_POST
            doOutput = true
            val out = BufferedOutputStream(outputStream)
            out.write(body)
            out.close()
            if (responseCode == HTTP_OK) {
                // Keystore state is updated before the body is read, so a read failure after a 200
                // still leaves the event recorded as sent.
                updateSuccessStoredEventData(ecosystemEventMessage, eventVersion)
                val responseBody = AmaApiUtils.readToUTF8String(inputStream)
                logger.d("$responseCode $responseBody")
                // An empty 200 body yields 0 instead of being parsed.
                if (responseBody.isNotEmpty()) {
                    Count.parse(responseBody).count
                } else {
                    0
                }
            } else {
                // A failed RegisterNewApp clears the event-8 flag, so a later attempt is not
                // blocked by the duplicate check.
                updateFailureStoredEventData(ecosystemEventMessage)
                val errorBody = AmaApiUtils.readToUTF8String(errorStream)
                throw AmaApiException("Failed to report event! Error code: $responseCode.\n$errorBody")
            }
        }
    }

    /**
     * Defaults ApplicationVersion to PackageManager getVersionName.  However if the event contains
     * KeyValue pair where key is [KEY_APPLICATION_VERSION] then we will use that value instead.  The
     * version will also be sanitized of illegal characters as defined by AMA.
     */
    private fun liftVersionName(ecosystemEventMessage: EcosystemEventMessage): String {
        // A null or empty caller value falls back to the package version name; for example, a
        // caller value of v2.3.1-beta becomes 2.3.1 after sanitizeVersion.
        return (ecosystemEventMessage.applicationAttributes
            ?.firstOrNull { it.key == KEY_APPLICATION_VERSION }
            ?.takeIf { it.value != null && it.value.isNotEmpty() }
            ?.value
            ?: AmaApiUtils.getVersionName(context))
            .let { AmaApiUtils.sanitizeVersion(it, logger) }
    }

    // RegisterNewApp is the only event that has state to reset on failure.
    private fun updateFailureStoredEventData(ecosystemEventMessage: EcosystemEventMessage) {
        when (ecosystemEventMessage.ecosystemEvent) {
            EcosystemEvent.RegisterNewApp -> {
                amaKeystore.setType8Sent(false)
            }
            else -> {}
        }
    }

    private fun updateSuccessStoredEventData(
        ecosystemEventMessage: EcosystemEventMessage,
        currentAppVersion: String
    ) {
        // RegisterNewApp, AppVersionChanged and ReactivateApp each store the version just sent,
        // which the next AppVersionChanged is compared against; only RegisterNewApp also sets the
        // event-8 flag.
        when (ecosystemEventMessage.ecosystemEvent) {
            EcosystemEvent.RegisterNewApp -> {
                amaKeystore.setType8Sent(true)
                amaKeystore.setAppVersion(currentAppVersion)
            }
            EcosystemEvent.AppVersionChanged -> {
                amaKeystore.setAppVersion(currentAppVersion)
            }
            EcosystemEvent.ReactivateApp -> {
                amaKeystore.setAppVersion(currentAppVersion)
            }
            else -> {}
        }
    }

    /*
        Private - utilities
     */

    private fun isSleepTimerActive(lastTimestamp: Long, errMsg: String? = null): Boolean =
        (lastTimestamp + MIN_CHECK_INTERVAL_MILLIS)
            .let { nextTimestamp ->
                (System.currentTimeMillis() < nextTimestamp)
                    .also { active ->
                        if (active && errMsg != null) {
                            // The warning is logged only when a message is passed, so the probe
                            // from getCommandTimerEndDate stays silent.
                            logger.w("$errMsg | Next attempt allowed at ${formatUtc(Date(nextTimestamp))}")
                        }
                    }
            }

    // Relies on enum ordering: RegisterNewApp and every constant declared after it compare as
    // greater or equal, and so go to the run path.
    private fun getEndpoint(ecosystemEvent: EcosystemEvent): String =
        if (ecosystemEvent >= EcosystemEvent.RegisterNewApp)
            "assetmanagement/api/v1/run/event/"
        else
            "assetmanagement/api/v1/eco/events/"
}
