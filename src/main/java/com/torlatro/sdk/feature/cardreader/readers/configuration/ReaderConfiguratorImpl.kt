/*
 * Drives reader configuration as a state machine shared between the reader and this observer. Each
 * configurator state the reader reports is handled on one single-thread executor, and every step
 * ends by commanding the reader, which moves it to its next state. NotConfigured either reuses a
 * stored configuration or starts a conversation carrying a network client. Started and BatchResult
 * post to the backend and turn the answer into a Batch, FinishCommunication or SetFailed command.
 * CommunicationFinished builds the configuration, stores it for the merchant and marks the reader
 * done.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.EMV_STATE_COMMUNICATION_FINISHED
import com.torlatro.sdk.commons.network.EMV_STATE_ISSUE_READER_COMMAND
import com.torlatro.sdk.commons.network.EMV_STATE_READY_TO_ISSUE_COMMAND
import com.torlatro.sdk.commons.network.EMV_STATE_RESPONSE_FROM_READER
import com.torlatro.sdk.commons.network.KEY_COMMANDS
import com.torlatro.sdk.commons.network.KEY_CONVERSATION_CONTEXT
import com.torlatro.sdk.commons.network.KEY_EMV_PROTOCOL_STATE
import com.torlatro.sdk.commons.network.KEY_FILE_WRITE_CHUNK_SIZE
import com.torlatro.sdk.commons.network.KEY_NAMED_COMMAND_BLOCKS
import com.torlatro.sdk.commons.network.KEY_NAMED_COMMAND_COMMANDS
import com.torlatro.sdk.commons.network.KEY_PIN_BYPASS_SUPPORT
import com.torlatro.sdk.commons.network.KEY_READER_SERIAL_NUMBER
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOAD
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOADS
import com.torlatro.sdk.commons.network.KEY_SOFTWARE_UPDATE
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.net.HttpMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/** The backend API level the stored configurations were made for. */
private const val CONFIGURATION_API_LEVEL = 1

/**
 * Configures each registered reader waiting for it: a configuration stored for the merchant and
 * still up to date is given back at once; otherwise the reader and the backend's configuration
 * endpoint talk (the backend's command batches run on the reader and their answers go back) until
 * the backend finishes with the reader's named commands, which are stored and given to the reader.
 */
internal class ReaderConfiguratorImpl(
    private val storage: ConfigurationStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    userConfigState: State<UserConfig>,
    private val translations: Translations,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop), ReaderConfigurator {

    private val logger = Log.ReaderConfigurator
    /**
     * One thread runs every step, so network calls stay off the events loop and steps for several
     * readers run one after another in arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var user: UserConfig? = null

    /**
     * Null until a finished conversation's payload carries a chunk size. Later payloads overwrite
     * it, and one without the key leaves the last value.
     */
    private val mutableChunkSize = MutableStateFlow<Int?>(null)
    override val chunkSize: StateFlow<Int?> = mutableChunkSize

    init {
        // The cast lets the observer take a nullable value. user is written by the observer and
        // read on the executor thread, hence @Volatile.
        @Suppress("UNCHECKED_CAST")
        (userConfigState as State<UserConfig?>).addObserver(StateObserver { user = it })
    }

    /**
     * Each handled state hands its work to the executor and returns at once; any other state is
     * ignored.
     */
    override fun onState(tag: String, model: ReaderModel, reader: Reader, state: ReaderState) {
        when (state) {
            is ReaderConfigurator.State.NotConfigured -> executor.execute { start(tag, model, reader, state.info) }
            is ReaderConfigurator.State.Started -> executor.execute {
                // The first request of a conversation carries no conversation context.
                converse(reader, state.configurationContext) { request(state.info, EMV_STATE_READY_TO_ISSUE_COMMAND, null) }
            }
            is ReaderConfigurator.State.BatchResult -> executor.execute {
                converse(reader, state.configurationContext) {
                    // Each later request echoes the context of the previous batch and carries the
                    // reader's results for it.
                    request(state.info, EMV_STATE_RESPONSE_FROM_READER, state.context).apply { putBuffer(KEY_RESPONSE_PAYLOADS, state.results) }
                }
            }
            is ReaderConfigurator.State.CommunicationFinished -> executor.execute { finish(tag, reader, state) }
            else -> Unit
        }
    }

    private fun start(tag: String, model: ReaderModel, reader: Reader, info: CardReaderInfo) {
        // Without a merchant, nothing can be looked up or stored, so configuration fails at once.
        val user = user ?: return reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, "No merchant"))
        // Stored configurations are keyed by reader tag, merchant, merchant info hash and API
        // level. Changing any of these, such as raising CONFIGURATION_API_LEVEL, forces a new
        // conversation.
        val stored = storage.get(tag, user.userInfo.userUUID, user.userInfoHash, CONFIGURATION_API_LEVEL)
        if (stored != null && stored.isUpToDate(System.currentTimeMillis(), info.software)) {
            return reader.command(ReaderConfigurator.Command.SetDone(stored))
        }
        // The client maps HTTP results: 200 yields the body as JSON, 401 throws AuthRequired and
        // any other code throws BackendError.
        val client = NetworkClient { request ->
            val response = networkModule.call(model.configurationUrl(), HttpMethod.POST, request)
            when (response.code) {
                200 -> JSONObject(response.body ?: throw JSONException("Empty response"))
                401 -> throw AuthRequired()
                else -> throw BackendError(response.code)
            }
        }
        // The context records when the conversation started and the client that later requests
        // use.
        reader.command(ReaderConfigurator.Command.Start("", ReaderConfigurator.ConfigurationContext(System.currentTimeMillis(), client)))
    }

    private fun request(info: CardReaderInfo, state: String, context: String?) = JSONObject()
        .put(KEY_EMV_PROTOCOL_STATE, state)
        .putOpt(KEY_CONVERSATION_CONTEXT, context)
        .put(KEY_READER_SERIAL_NUMBER, info.serial)
        .put("READER_SOFTWARE_VERSION", info.software.softwareVersionName)
        .put("READER_FIRMWARE_VERSION", info.software.firmwareVersion)
        .apply {
            putPlatformInfo(platform.info)
            putSdkInfo(appInfo)
            putLastLocation(locationInfo.lastKnown)
        }

    /** Sends one request of the conversation and gives the reader what the backend answered. */
    private fun converse(reader: Reader, context: ReaderConfigurator.ConfigurationContext, request: () -> JSONObject) {
        reader.command(
            try {
                answer(context.networkClient.post(request()))
            } catch (e: AuthRequired) {
                // These two catches must stay above the IOException one, because both classes
                // extend it. Moved below it, they would be logged and reported as NetworkError.
                ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, "Not authorized")
            } catch (e: BackendError) {
                ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.BackendError, "HTTP ${e.code}")
            } catch (e: IOException) {
                logger.e("Configuration could not reach the backend", e)
                ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, e.message.orEmpty())
            } catch (e: JSONException) {
                // Covers an empty 200 body, a missing protocol state and other missing or mistyped
                // keys that the getters require.
                ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.InvalidConfiguration, e.message.orEmpty())
            }
        )
    }

    private fun answer(json: JSONObject): ReaderConfigurator.Command = when (json.getString(KEY_EMV_PROTOCOL_STATE)) {
        EMV_STATE_ISSUE_READER_COMMAND -> {
            val commands = json.optJSONArray(KEY_COMMANDS)?.commands().orEmpty()
            val context = json.optString(KEY_CONVERSATION_CONTEXT)
            when {
                // For example, an answer with commands but no context fails with EmptyContext
                // instead of becoming a batch.
                commands.isEmpty() -> ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyPayload, "No commands")
                context.isEmpty() -> ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyContext, "No context")
                else -> ReaderConfigurator.Command.Batch(commands, context)
            }
        }
        EMV_STATE_COMMUNICATION_FINISHED -> {
            val payload = json.optJSONObject(KEY_RESPONSE_PAYLOAD)
            val blocks = payload?.optJSONObject(KEY_NAMED_COMMAND_BLOCKS)
            if (payload == null || blocks == null) {
                ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyPayload, "No named commands")
            } else {
                // The chunk size is published as soon as it is parsed, even if building the named
                // commands below then throws.
                if (payload.has(KEY_FILE_WRITE_CHUNK_SIZE)) mutableChunkSize.value = payload.getInt(KEY_FILE_WRITE_CHUNK_SIZE)
                // Each key goes through the lookup, which yields the name and block pair.
                // getJSONArray makes a block without a commands array fail the whole answer as
                // InvalidConfiguration.
                val lookup = CommandsObjectLookup(blocks)
                // Any software-update value other than REQUIRED or OPTIONAL, including none at
                // all, means no update.
                ReaderConfigurator.Command.FinishCommunication(
                    blocks.keys().asSequence().map(lookup).associate { (name, block) ->
                        name to NamedCommandImpl(
                            block.getJSONArray(KEY_NAMED_COMMAND_COMMANDS).commands(),
                            block.optString(KEY_CONVERSATION_CONTEXT).ifEmpty { null },
                        )
                    },
                    when (payload.optString(KEY_SOFTWARE_UPDATE)) {
                        "REQUIRED" -> ReaderSoftwareUpdate.Required
                        "OPTIONAL" -> ReaderSoftwareUpdate.Optional
                        else -> ReaderSoftwareUpdate.None
                    },
                    when {
                        // An absent key gives Unknown, true gives Supported and false gives
                        // NotSupported. A non-boolean value throws.
                        !payload.has(KEY_PIN_BYPASS_SUPPORT) -> PinByPassSupported.Unknown
                        payload.getBoolean(KEY_PIN_BYPASS_SUPPORT) -> PinByPassSupported.Supported
                        else -> PinByPassSupported.NotSupported
                    },
                )
            }
        }
        else -> ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.UnsupportedConversation, json.getString(KEY_EMV_PROTOCOL_STATE))
    }

    private fun JSONArray.commands() = (0 until length()).map { ParametrisedCommandImpl.parse(getJSONObject(it)) }

    private fun finish(tag: String, reader: Reader, state: ReaderConfigurator.State.CommunicationFinished) {
        // Stamped with the finish time and the reader's software and firmware versions. start
        // later passes the current time and the reader's software to isUpToDate on the stored
        // copy.
        val configuration = ReaderConfiguration(
            System.currentTimeMillis(),
            state.info.software.softwareVersionName,
            state.info.software.firmwareVersion,
            state.pinByPassSupport,
            state.softwareUpdate,
            state.namedCommands,
        )
        // If the merchant has been cleared by now, the configuration still reaches the reader but
        // is not stored, so the next connection converses again.
        user?.let { storage.store(tag, it.userInfo.userUUID, it.userInfoHash, CONFIGURATION_API_LEVEL, configuration) }
        reader.command(ReaderConfigurator.Command.SetDone(configuration))
    }

    /**
     * These private types let the client's HTTP failures travel out as IOExceptions and still be
     * told apart in converse.
     */
    private class AuthRequired : IOException()

    private class BackendError(val code: Int) : IOException()
}
