/*
 * Runs the merchant's payment configuration as a state machine. Actions come from the user state
 * observer, from connectivity and from the app, and all go through action. action first writes any
 * tipping setting to storage and then reduces the state. mutate records each new state in current
 * and starts the side effects: a load on the single-thread executor when a user enters Loading, or
 * a delayed Retry after WaitingForRetry. load feeds back ConfigData or RequestFailed. The raw
 * answer is kept in memory and in cacheFile together with the user's hash, so offline states can
 * rebuild a configuration from it using the current storage settings.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOAD
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.Action
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.zalsavel.android.net.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Loads the payment configuration of the signed-in merchant from GET payment-configuration once
 * online, retries a failed load after [RETRY_SECONDS], and keeps the last answer in [cacheFile] for
 * use while offline. The merchant's tipping settings are stored in [storage] and applied on top.
 */
internal class PaymentConfigurationManagerImpl(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val cacheFile: File,
    private val networkModule: NetworkModule,
    user: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val storage: TippingSettingsStorage,
    private val parser: PaymentConfigurationResponseParser,
    private val paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter,
    private val debugger: PaymentConfigurationDebugger,
) : PaymentConfigurationManager {

    private val logger = Log.get("PaymentConfiguration")
    /**
     * With one thread, loads run one at a time, off the thread that called action.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * mutate receives the old and new state of every update and is the only place where loads and
     * retries start.
     */
    private val mutableState = MutableState.create<State>(State.Offline, ::mutate)
    override val state: com.torlatro.sdk.commons.state.State<State> = mutableState

    @Volatile
    private var current: State = State.Offline

    /** The backend's last answer, for the user it was loaded for. */
    @Volatile
    private var response: Pair<String, JSONObject>? = null

    init {
        // A null user means logout; any other value is sent as an update, and reduce checks
        // whether it changed.
        user.addObserver(StateObserver { value: UserConfig? ->
            action(if (value == null) Action.UserLogout else Action.UserUpdate(value))
        })
    }

    /**
     * Storage is written before the state update, so the else branch of reduce parses the
     * configuration again with the setting already stored. Without a held configuration there is
     * no user id, and the setting is not stored.
     */
    override fun action(action: Action) {
        when (action) {
            is Action.EnableTipping -> userId()?.let { storage.setTippingEnabled(action.readerModel, it, true) }
            is Action.DisableTipping -> userId()?.let { storage.setTippingEnabled(action.readerModel, it, false) }
            is Action.EnableRefundTipping -> userId()?.let { storage.setRefundTippingEnabled(it, true) }
            is Action.DisableRefundTipping -> userId()?.let { storage.setRefundTippingEnabled(it, false) }
            is Action.SelectSettingsTippingStyle -> userId()?.let { storage.setTippingStyle(action.readerModel, it, action.style.hexCode) }
            is Action.UpdateTippingPresets -> userId()?.let { storage.setTippingPercentages(action.readerModel, it, action.percentages) }
            else -> Unit
        }
        mutableState.update { reduce(it, action) }
    }

    /**
     * Null unless the state is HasConfiguration.
     */
    private fun userId() = (current as? State.HasConfiguration)?.user?.userInfo?.userUUID

    /**
     * Example: Offline, then IsOnline gives NoConfiguration, then UserUpdate(u) gives Loading(u).
     * mutate starts the load, and ConfigData gives HasConfiguration(u, data, false). A failed load
     * goes instead to WaitingForRetry(u), and 30 s later Retry returns to Loading(u). ConfigData,
     * RequestFailed and Retry compare users by identity (===), so an answer meant for a user that
     * is no longer loading is dropped.
     */
    private fun reduce(current: State, action: Action): State = when (action) {
        is Action.IsOnline -> when (current) {
            is State.Offline -> State.NoConfiguration
            is State.WaitingForNetwork -> State.Loading(current.user)
            is State.HasConfiguration -> if (current.isOffline) State.Loading(current.user) else current
            else -> current
        }
        is Action.IsOffline -> when (current) {
            is State.NoConfiguration -> State.Offline
            is State.Loading -> cached(current.user) ?: State.WaitingForNetwork(current.user)
            is State.WaitingForRetry -> cached(current.user) ?: State.WaitingForNetwork(current.user)
            is State.HasConfiguration -> State.HasConfiguration(current.user, current.configuration, true, current.readerModel, current.isUpdatedByApi)
            else -> current
        }
        is Action.UserUpdate -> when {
            // The same user hash keeps the state as it is, so re-sending an unchanged user does
            // not reload.
            current is State.HasConfiguration && current.user.userInfoHash == action.user.userInfoHash -> current
            // While offline, the stored answer for this user is used if there is one; otherwise
            // the state waits for the network.
            current is State.Offline || current is State.WaitingForNetwork ||
                (current is State.HasConfiguration && current.isOffline) -> cached(action.user) ?: State.WaitingForNetwork(action.user)
            else -> State.Loading(action.user)
        }
        is Action.UserLogout -> when (current) {
            is State.Offline, is State.WaitingForNetwork -> State.Offline
            is State.HasConfiguration -> if (current.isOffline) State.Offline else State.NoConfiguration
            else -> State.NoConfiguration
        }
        is Action.ConfigData -> if (current is State.Loading && current.user === action.user) State.HasConfiguration(action.user, action.data, false) else current
        is Action.RequestFailed -> if (current is State.Loading && current.user === action.user) State.WaitingForRetry(action.user) else current
        is Action.Retry -> if (current is State.WaitingForRetry && current.user === action.user) State.Loading(action.user) else current
        is Action.SelectApiTippingStyle -> if (current is State.HasConfiguration) {
            // Only the gratuity entry for action.readerModel gets the new apiStyle; other entries
            // and null entries are kept unchanged.
            val configuration = PaymentConfiguration(current.configuration.gratuityConfigs.map { gratuity ->
                gratuity?.takeIf { it.readerModel == action.readerModel }
                    ?.let { PaymentConfiguration.Gratuity(it.readerModel, it.isEnabled, it.settingStyle, action.style, it.maxPercentage, it.availableStyles) }
                    ?: gratuity
            })
            // The state is marked as updated by the API and remembers which reader model changed.
            State.HasConfiguration(current.user, configuration, current.isOffline, action.readerModel, true)
        } else current
        // The tipping settings are stored by action; the configuration is read again with them.
        else -> if (current is State.HasConfiguration) {
            // This branch covers the tipping settings actions and any other action. It parses the
            // stored answer again with the new settings, and keeps the current configuration when
            // no answer is stored for this user.
            State.HasConfiguration(current.user, parsed(current.user) ?: current.configuration, current.isOffline, action.readerModel())
        } else current
    }

    /**
     * The refund tipping actions carry no reader model and give null.
     */
    private fun Action.readerModel(): ReaderModel? = when (this) {
        is Action.EnableTipping -> readerModel
        is Action.DisableTipping -> readerModel
        is Action.SelectSettingsTippingStyle -> readerModel
        is Action.UpdateTippingPresets -> readerModel
        else -> null
    }

    /**
     * Prefers the in-memory answer and otherwise reads cacheFile. An answer stored for a different
     * user hash gives null.
     */
    private fun parsed(user: UserConfig): PaymentConfiguration? = (response ?: read())
        ?.takeIf { it.first == user.userInfoHash }
        ?.let { debugger.apply(parser.parse(it.second, user.userInfo.userUUID, storage)) }

    /**
     * A configuration rebuilt from the cache is always marked offline.
     */
    private fun cached(user: UserConfig): State? = parsed(user)?.let { State.HasConfiguration(user, it, true) }

    private fun mutate(old: State, new: State) {
        current = new
        // A load starts only on entering Loading, or when Loading now holds a different user
        // object. An update that keeps the same Loading does not start a second request.
        if (new is State.Loading && (old !is State.Loading || old.user !== new.user)) executor.execute { load(new.user) }
        if (new is State.WaitingForRetry) {
            // Retries with the same user after RETRY_SECONDS. reduce ignores the Retry if the
            // state has since left WaitingForRetry for that user.
            EventsLoop.background.schedule(RETRY_TASK, RETRY_SECONDS, TimeUnit.SECONDS) { action(Action.Retry(new.user)) }
        }
    }

    /**
     * Runs on the executor. Success returns early through action(ConfigData), so the failure
     * report below is reached only for a status other than 200 or a caught exception.
     */
    private fun load(user: UserConfig) {
        val failure = try {
            val answer = networkModule.call("payment-configuration", HttpMethod.GET)
            if (answer.code == 200) {
                val payload = JSONObject(answer.body!!).getJSONObject(KEY_RESPONSE_PAYLOAD)
                // Stored in memory before the state update, so parsed() right after sees this
                // answer.
                response = user.userInfoHash to payload
                // Persisted so that a later offline start can still build a configuration for this
                // user.
                write(user.userInfoHash, payload)
                paymentConfigurationAnalyticsReporter.onLoaded()
                // Parsed with the tipping settings stored at this moment.
                return action(Action.ConfigData(user, debugger.apply(parser.parse(payload, user.userInfo.userUUID, storage))))
            }
            "HTTP ${answer.code}"
        } catch (e: IOException) {
            // Only IO failures are logged; JSON failures are reported to analytics only.
            logger.e("Payment configuration could not be loaded", e)
            // The reason is the class name, for example "SocketTimeoutException"; a status other
            // than 200 gives "HTTP 500" and the like.
            e.javaClass.simpleName
        } catch (e: JSONException) {
            e.javaClass.simpleName
        }
        paymentConfigurationAnalyticsReporter.onFailed(failure)
        // Moves Loading to WaitingForRetry, and mutate then schedules the retry.
        action(Action.RequestFailed(user))
    }

    private fun write(userHash: String, payload: JSONObject) = try {
        // The file holds one object: the user hash under KEY_USER and the payload under
        // KEY_RESPONSE_PAYLOAD, and read() expects exactly that shape.
        cacheFile.writeText(JSONObject().put(KEY_USER, userHash).put(KEY_RESPONSE_PAYLOAD, payload).toString())
    } catch (e: IOException) {
        // A failed write is only logged; the load still counts as a success.
        logger.e("Payment configuration could not be stored", e)
    }

    private fun read(): Pair<String, JSONObject>? = try {
        // A missing file gives null before any parsing.
        cacheFile.takeIf { it.exists() }?.readText()?.let(::JSONObject)
            ?.let { it.getString(KEY_USER) to it.getJSONObject(KEY_RESPONSE_PAYLOAD) }
    } catch (e: IOException) {
        // An unreadable file gives null, so callers fall back to waiting for the network.
        null
    } catch (e: JSONException) {
        // Malformed content or missing keys also give null.
        null
    }

    private companion object {
        const val KEY_USER = "USER"
        const val RETRY_TASK = "PAYMENT_CONFIGURATION_RETRY"
        /**
         * Delay in seconds between a failed load and its retry.
         */
        const val RETRY_SECONDS = 30L
    }
}
