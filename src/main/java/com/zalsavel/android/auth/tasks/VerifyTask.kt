/*
 * Runs an OAuth verify flow through OAuthAuthTask. getAuthUriSpec builds a VERIFY request,
 * prefilled from the user config that userConfigRepository returns and carrying an encoded state.
 * finalizeTask handles the returned tokens. Unlike TokenLoginTask, it fetches no new config and
 * uses no transaction. It reads the current config and stores the tokens through tokenManager.
 */
package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.AuthWebLauncher
import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.OAuthUriManager
import com.zalsavel.android.auth.OAuthUriSpec
import com.zalsavel.android.auth.OAuthUriType
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.log.LogFileManager
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import java.util.Locale

internal class VerifyTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: Executor,
    oAuthUriManager: OAuthUriManager,
    authWebLauncher: AuthWebLauncher,
    clientDataProvider: ClientDataProvider
) : OAuthAuthTask<VerifySpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor, oAuthUriManager, authWebLauncher, clientDataProvider) {

    /**
     * Tokens are stored only when the config lookup succeeds. On Failure that result is returned,
     * and the new token pair is not stored.
     */
    override fun finalizeTask(tokenPair: OAuthTokens): Result<AuthData, Throwable> {
        return when (val getUserConfigResult = userConfigRepository.getUserConfig()) {
            /* -- GetUserConfigResult.Failure -- */
            is Failure -> {
                getUserConfigResult
            }
            /* -- GetUserConfigResult.Success -- */
            is Success -> {
                val userConfig = getUserConfigResult.value
                tokenManager.storeTokenPair(tokenPair, false)
                // Auth finished
                val authData = AuthData(tokenPair, userConfig)
                // The returned AuthData pairs the new tokens with the config read before they were
                // stored.
                Success(authData)
            }
        }
    }

    override fun getAuthUriSpec(authSpec: VerifySpec): OAuthUriSpec {
        // The state records taskId, this task's class and the launching activity's class.
        val oAuthState = OAuthState(taskId, this::class, authSpec.activity::class)
        val stateB64 = oAuthState.encode()
        // getOrNull makes a missing config non-fatal. For example, on Failure the username is null
        // and the locale falls back to Locale.getDefault().
        val userConfig = userConfigRepository.getUserConfig().getOrNull()
        val email = userConfig?.userInfo?.emailAddress
        val locale = userConfig?.userInfo?.terminalLocale ?: Locale.getDefault()
        // Caller scopes and query params are passed through as varargs after the fixed VERIFY
        // type.
        return OAuthUriSpec.NewBuilder()
            .setType(OAuthUriType.VERIFY)
            .addScopes(*authSpec.scopes)
            .addExtraQueryParams(* authSpec.queryParams.toList().toTypedArray())
            .setUsername(email)
            .setLocale(locale)
            .setState(stateB64)
            .build()
    }
}
