package com.zalsavel.android.auth.tasks

import android.net.Uri
import com.zalsavel.android.auth.ActivityAuthTaskSpec
import com.zalsavel.android.auth.AuthWebLauncher
import com.zalsavel.android.auth.BrowserLoginSpec
import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.OAuthUriManager
import com.zalsavel.android.auth.OAuthUriSpec
import com.zalsavel.android.auth.OAuthUriType
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.log.LogFileManager
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.repository.FetchNew
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.auth.storage.applyCanonicalUserUuid
import com.zalsavel.android.auth.token.AuthorizationCodeGetTokensSpec
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import java.util.Base64
import kotlin.reflect.KClass

/**
 * One sign-in. Its result is delivered once, on the main looper, to every listener registered
 * before or after it arrives.
 */
internal abstract class AbstractAuthTask<S>(
    val taskId: String,
    protected val tokenManager: TokenManager,
    protected val userConfigRepository: UserConfigRepository,
    protected val authStorage: AuthStorage,
    private val logFileManager: LogFileManager,
    protected val executor: Executor
) {
    private val listeners = mutableListOf<(Result<AuthData, Throwable>) -> Unit>()
    private var result: Result<AuthData, Throwable>? = null

    abstract fun start(authSpec: S)

    fun cancel() = notifyResult(Failure(AuthTaskCancelledException(taskId)))

    @Synchronized
    fun registerResultListener(listener: (Result<AuthData, Throwable>) -> Unit): AbstractAuthTask<S> {
        result?.let(listener) ?: listeners.add(listener)
        return this
    }

    /** Only the first result counts; later ones (e.g. a cancel after success) are dropped. */
    protected fun notifyResult(result: Result<AuthData, Throwable>) {
        val toNotify = synchronized(this) {
            if (this.result != null) return
            this.result = result
            listeners.toList().also { listeners.clear() }
        }
        toNotify.forEach { it(result) }
    }

    protected fun syncLogFile() = logFileManager.sync()
}

/**
 * A sign-in through the browser: [start] opens the authorize URL, the redirect comes back through
 * [continueTask] with the code, which is exchanged for tokens and handed to [finalizeTask].
 */
internal abstract class OAuthAuthTask<S : ActivityAuthTaskSpec>(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: Executor,
    protected val oAuthUriManager: OAuthUriManager,
    protected val authWebLauncher: AuthWebLauncher,
    protected val clientDataProvider: ClientDataProvider
) : AbstractAuthTask<S>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {

    abstract fun finalizeTask(tokenPair: OAuthTokens): Result<AuthData, Throwable>

    abstract fun getAuthUriSpec(authSpec: S): OAuthUriSpec

    override fun start(authSpec: S) {
        executor.execute({
            oAuthUriManager.buildUri(getAuthUriSpec(authSpec))
        }, { uri ->
            authWebLauncher.launchContainerActivity(authSpec.activity, uri, taskId, authSpec.toolbarColor)
        }, {
            notifyResult(it.asFailure())
        })
    }

    fun continueTask(params: OAuthParams) {
        executor.execute({
            when {
                params.error != null -> Failure(OAuthErrorException(params.error))
                params.code == null -> Failure(OAuthErrorException("no authorization code"))
                else -> when (val tokens = tokenManager.getTokens(AuthorizationCodeGetTokensSpec(params.code, clientDataProvider.redirectUrl))) {
                    is Failure -> tokens
                    is Success -> {
                        syncLogFile()
                        finalizeTask(tokens.value)
                    }
                }
            }
        }, { result ->
            notifyResult(result)
        }, {
            notifyResult(it.asFailure())
        })
    }
}

/**
 * Signs a user in through the browser: fetches the config with the new tokens, then stores both
 * together.
 */
internal class LoginTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: Executor,
    oAuthUriManager: OAuthUriManager,
    authWebLauncher: AuthWebLauncher,
    clientDataProvider: ClientDataProvider
) : OAuthAuthTask<BrowserLoginSpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor, oAuthUriManager, authWebLauncher, clientDataProvider) {

    override fun finalizeTask(tokenPair: OAuthTokens): Result<AuthData, Throwable> =
        when (val config = userConfigRepository.getUserConfigWithRawData(FetchNew(tokenPair.accessToken))) {
            is Failure -> config
            is Success -> authStorage.beginTransaction().let { transaction ->
                transaction.applyCanonicalUserUuid(config.value.userConfig.userInfo.userUUID)
                tokenManager.applyStoreCanonicalTokensToTransaction(transaction, tokenPair, false)
                userConfigRepository.applyStoreCanonicalUserConfigToTransaction(transaction, config.value)
                when (val committed = transaction.commit()) {
                    is Failure -> committed
                    is Success -> Success(AuthData(tokenPair, config.value.userConfig))
                }
            }
        }

    override fun getAuthUriSpec(authSpec: BrowserLoginSpec): OAuthUriSpec =
        OAuthUriSpec.NewBuilder()
            .setType(OAuthUriType.LOGIN)
            .addScopes(*authSpec.scopes)
            .addExtraQueryParams(*authSpec.queryParams.toList().toTypedArray())
            .setState(OAuthState(taskId, this::class, authSpec.activity::class).encode())
            .build()
}

/**
 * Carried through the browser in the authorize URL's state parameter, so the redirect finds its
 * task (or, if the process was killed meanwhile, what kind of task it was).
 */
internal class OAuthState(val taskId: String, val taskClass: KClass<*>, val activityClass: KClass<*>) {

    fun encode(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(listOf(taskId, taskClass.java.name, activityClass.java.name).joinToString("\n").toByteArray())

    companion object {
        fun decodeOrNull(state: String): OAuthState? = try {
            val (taskId, taskClass, activityClass) = String(Base64.getUrlDecoder().decode(state)).split("\n")
            OAuthState(taskId, Class.forName(taskClass).kotlin, Class.forName(activityClass).kotlin)
        } catch (e: Exception) {
            null
        }
    }
}

/** The redirect's answer: an authorization code or an OAuth error, for the task named by [state]. */
internal class OAuthParams(val state: OAuthState, val code: String?, val error: String?)

/** Null unless the redirect carries a known state and a code or an error. */
internal fun Uri.extractOAuthParamsOrNull(): OAuthParams? {
    val state = getQueryParameter("state")?.let { OAuthState.decodeOrNull(it) } ?: return null
    val code = getQueryParameter("code")
    val error = getQueryParameter("error")
    return if (code == null && error == null) null else OAuthParams(state, code, error)
}

/**
 * A browser sign-in whose task did not survive (the process was killed while the browser was
 * open), and what its redirect yielded once the SDK took it over.
 */
data class RestoredAuthTaskResultInfo(
    val taskId: String,
    val taskType: String,
    val result: Result<AuthData, Throwable>
)

class AuthTaskCancelledException(taskId: String) : Exception("Auth task $taskId was cancelled")

class OAuthErrorException(error: String) : Exception("OAuth error: $error")
