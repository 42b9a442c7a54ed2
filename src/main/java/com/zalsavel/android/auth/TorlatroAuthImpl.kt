/*
 * Implements the public auth API on top of TorlatroAuthServices. Synchronous calls read tokens and
 * the user config from storage and refresh or fetch them over HTTP. Each Async variant runs its
 * synchronous twin on the executor and passes the value to a callback. login and verify start
 * tasks through AuthManager, and a login result also updates the auth state and the user config
 * listeners. The auth state lives in a volatile field and is pushed to listeners on each change,
 * starting in the constructor.
 */
package com.zalsavel.android.auth

import com.torlatro.android.entities.UserConfig
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.log.Loggable
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.repository.FetchNew
import com.zalsavel.android.auth.storage.applyCanonicalUserUuid
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.auth.token.RefreshGetTokensSpec
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.getOrNull
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.request
import com.zalsavel.android.serialization.JsonDeserializer
import com.zalsavel.android.serialization.JsonObject
import com.zalsavel.android.serialization.JsonPrimitive
import java.util.concurrent.CopyOnWriteArraySet

/**
 * [TorlatroAuth] over the services: tokens and the user config live in AuthStorage, the token
 * endpoint refreshes them, browser sign-ins run as tasks of the AuthManager. Async variants run on
 * the auth worker thread and answer on the main looper.
 */
internal class TorlatroAuthImpl(private val services: TorlatroAuthServices) : TorlatroAuth, Loggable {

    override val logger: Logger get() = services.logger
    override val logTag: String get() = "TorlatroAuth"

    /**
     * Copy-on-write sets let listeners be added or removed from any thread, even during a
     * notification loop; adding the same lambda twice keeps one entry.
     */
    private val userConfigListeners = CopyOnWriteArraySet<(UserConfig) -> Unit>()
    private val authStateListeners = CopyOnWriteArraySet<(AuthState) -> Unit>()

    @Volatile
    private var authState = AuthState.INITIALIZING

    init {
        // The first state comes from the stored refresh token; no listener can be registered yet,
        // so this change reaches none.
        setAuthState(if (isLoggedIn()) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        // With autoInitSync, a signed-in user's config is fetched again right away through the
        // async path.
        if (services.configuration.autoInitSync && isLoggedIn()) {
            syncUserConfig(force = true)
        }
    }

    private fun setAuthState(state: AuthState) {
        authState = state
        authStateListeners.forEach { it(state) }
    }

    /**
     * Runs task on the executor and passes its value to onResult; an exception goes to the error
     * callback, which only logs it.
     */
    private fun <T> async(onResult: (T) -> Unit, task: () -> T) =
        services.executor.execute(task, onResult) { error("Async auth call failed", it) }

    override fun getUserConfig(): Result<UserConfig, Throwable> = services.userConfigRepository.getUserConfig()

    override fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) = async(onResult) { getUserConfig() }

    override fun getRefreshTokenOrNull(): String? = services.tokenManager.getRefreshToken()

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) = async(onComplete) { getRefreshTokenOrNull() }

    /**
     * The stored access token while it is valid and holds the scopes (exactly these when [exact]);
     * otherwise one refreshed for these scopes, which is stored. Null when there is none.
     */
    override fun getAccessTokenOrNull(scopes: Array<String>, exact: Boolean): String? {
        // The stored pair wins when it is valid for the requested scopes and, with exact, holds
        // the same scope set, order and duplicates ignored.
        services.tokenManager.getStoredTokens()
            ?.takeIf { it.isValid(scopes) && (!exact || it.scopes.toSet() == scopes.toSet()) }
            ?.let { return it.accessToken }
        val refreshToken = getRefreshTokenOrNull() ?: return null
        val refreshed = services.tokenManager.getTokens(
            RefreshGetTokensSpec.NewBuilder().setRefreshToken(refreshToken).addScopes(*scopes).build()
        )
        // A failed refresh is logged and yields null; a successful one is stored before its access
        // token is returned, so the next call can find it.
        return when (refreshed) {
            is Failure -> null.also { error("Access token refresh failed", refreshed.error) }
            is Success -> refreshed.value.also { services.tokenManager.storeTokenPair(it, true) }.accessToken
        }
    }

    override fun getAccessTokenOrNullAsync(scopes: Array<String>, exact: Boolean, onComplete: (String?) -> Unit) =
        async(onComplete) { getAccessTokenOrNull(scopes, exact) }

    /**
     * With no refresh token this returns a Failure rather than null; the refresh asks for no
     * particular scopes, and no storeTokenPair call follows here, unlike in getAccessTokenOrNull.
     */
    override fun refreshAccessToken(): Result<OAuthTokens, Throwable> =
        getRefreshTokenOrNull()?.let { refreshToken ->
            services.tokenManager.getTokens(RefreshGetTokensSpec.NewBuilder().setRefreshToken(refreshToken).build())
        } ?: Failure(IllegalStateException("Not logged in"))

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit) =
        async(onComplete) { refreshAccessToken() }

    override fun getClientInfo(): ClientInfo = services.clientDataProvider.clientInfo

    /** Posts to {authUrl}/one-time-token with the access token; the answer's "token". */
    override fun getOneTimeToken(): Result<String, Throwable> = authorizedJson(
        services.configuration.backendEnvironment.authUrl.trimEnd('/') + "/one-time-token", HttpMethod.POST
    ) { json -> (json["token"] as JsonPrimitive).asString }

    override fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit) = async(onResult) { getOneTimeToken() }

    /** Reads {apiUrl}/services/{service}: an object of URL names to URLs. */
    override fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> = authorizedJson(
        services.configuration.backendEnvironment.apiUrl.trimEnd('/') + "/services/" + service, HttpMethod.GET
    ) { json -> ServiceUrls(service, json.entries.mapValues { (it.value as JsonPrimitive).asString }) }

    override fun getServiceUrlsAsync(service: String, onComplete: (Result<ServiceUrls, Throwable>) -> Unit) =
        async(onComplete) { getServiceUrls(service) }

    /**
     * Used by the one-time-token and service-URL calls: it gets an access token for no extra
     * scopes, sends it as a Bearer header, parses a successful body as a JSON object and passes it
     * to read. Any Exception, including a missing token or a failed cast in read, becomes a
     * Failure.
     */
    private fun <T> authorizedJson(address: String, httpMethod: HttpMethod, read: (JsonObject) -> T): Result<T, Throwable> = try {
        val accessToken = getAccessTokenOrNull(emptyArray()) ?: throw IllegalStateException("Not logged in")
        val response = services.configuration.httpClient.executeRequest(request {
            url = address
            method = httpMethod
            headers { put("Authorization", mutableListOf("Bearer $accessToken")) }
        })
        if (response.isSuccessful) {
            Success(read(JsonDeserializer.create().deserialize(response.body.orEmpty(), JsonObject::class)))
        } else {
            // An unsuccessful answer becomes a Failure naming the address, status code and error
            // body, e.g. ".../one-time-token answered 401: ...".
            Failure(IllegalStateException("$address answered ${response.code}: ${response.errorBody}"))
        }
    } catch (e: Exception) {
        Failure(e)
    }

    /**
     * Builds a LOGIN authorize URL from the spec's scopes and query parameters, with no state,
     * username or locale, and only hands it to the launcher as a hint.
     */
    override fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec) {
        services.authWebLauncher.prepare(
            services.oAuthUriManager.buildUri(
                OAuthUriSpec.NewBuilder().addScopes(*browserAuthTaskSpec.scopes)
                    .addExtraQueryParams(*browserAuthTaskSpec.queryParams.toList().toTypedArray()).build()
            )
        )
    }

    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // LOGGING_IN is set before the task starts; onSignInResult later replaces it with
        // LOGGED_IN or LOGGED_OUT.
        setAuthState(AuthState.LOGGING_IN)
        val taskId = services.authManager.newTaskId()
        val task = when (loginSpec) {
            is TokenLoginSpec -> services.authManager.startTask(services.tokenLoginTask(taskId), loginSpec)
            is BrowserLoginSpec -> services.authManager.startTask(services.loginTask(taskId), loginSpec)
        }
        // onSignInResult runs before the caller's callback, so the auth state and user config
        // listeners have already been notified when onResult sees the result.
        task.registerResultListener { result ->
            onSignInResult(result)
            onResult(result)
        }
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // verify leaves the auth state alone and notifies no user config listener; the result goes
        // straight to the caller.
        services.authManager.startTask(services.verifyTask(services.authManager.newTaskId()), verifySpec)
            .registerResultListener(onResult)
    }

    private fun onSignInResult(result: Result<AuthData, Throwable>) {
        // The state follows the stored refresh token rather than the result, so a failed login by
        // a user already signed in returns to LOGGED_IN.
        setAuthState(if (isLoggedIn()) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        result.getOrNull()?.let { authData -> userConfigListeners.forEach { it(authData.userConfig) } }
    }

    /**
     * While the state is LOGGING_OUT the user counts as logged in, so listeners told of
     * LOGGING_OUT see true until the state moves on to LOGGED_OUT.
     */
    override fun isLoggedIn(): Boolean = getRefreshTokenOrNull() != null || authState == AuthState.LOGGING_OUT

    override fun initSync() {
        syncUserConfigNow(force = true)
    }

    override fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig, Throwable>) -> Unit) =
        async(onResult) { syncUserConfigNow(force) }

    /** Unless [force]d, a stored config is returned as is; a fetched one is stored and announced. */
    private fun syncUserConfigNow(force: Boolean): Result<UserConfig, Throwable> {
        if (!force) {
            // Without force, a stored config is returned as is; a Failure from storage falls
            // through to a network fetch.
            getUserConfig().takeIf { it is Success }?.let { return it }
        }
        val accessToken = getAccessTokenOrNull(emptyArray()) ?: return Failure(IllegalStateException("Not logged in"))
        return when (val fetched = services.userConfigRepository.getUserConfigWithRawData(FetchNew(accessToken))) {
            is Failure -> fetched
            is Success -> {
                // The canonical user UUID and the config are written in one storage transaction;
                // listeners hear only after the commit succeeds, and a failed commit is returned
                // as is.
                val transaction = services.authStorage.beginTransaction()
                transaction.applyCanonicalUserUuid(fetched.value.userConfig.userInfo.userUUID)
                services.userConfigRepository.applyStoreCanonicalUserConfigToTransaction(transaction, fetched.value)
                when (val committed = transaction.commit()) {
                    is Failure -> committed
                    is Success -> Success(fetched.value.userConfig).also { success ->
                        userConfigListeners.forEach { it(success.value) }
                    }
                }
            }
        }
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        userConfigListeners += listener
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        userConfigListeners -= listener
    }

    /** Forgets the tokens and the user config. */
    override fun logout(): Result<Unit, Throwable> {
        // Storage is cleared between the two state changes; LOGGED_OUT is set even when clearing
        // fails, and that Failure is returned.
        setAuthState(AuthState.LOGGING_OUT)
        val result = services.authStorage.clear()
        setAuthState(AuthState.LOGGED_OUT)
        return result
    }

    /**
     * Unlike async, an executor error is turned into a Failure and passed to onComplete.
     */
    override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) =
        services.executor.execute({ logout() }, onComplete) { onComplete(it.asFailure()) }

    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners += listener
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners -= listener
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) =
        services.authManager.registerRestoredListener(onResult)

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) =
        services.authManager.unregisterRestoredListener(onResult)

    @Deprecated("The endpoint this API uses under the hood will be sunset in the near future")
    override fun isNativeLogin(): Boolean = false
}
