/*
 * Logs a user in from a refresh token, working on the executor. The refresh token is exchanged for
 * a token pair, and the new access token then fetches the user config. The log file is synced, and
 * the user UUID, tokens and user config are written through one storage transaction. Each step's
 * Failure is returned at once, so later steps run only after the earlier ones succeed. Whatever
 * the block returns goes to notifyResult. The third callback wraps its argument with asFailure and
 * reports that instead.
 */
package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.log.LogFileManager
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.repository.FetchNew
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.auth.storage.applyCanonicalUserUuid
import com.zalsavel.android.auth.token.RefreshGetTokensSpec
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure

/**
 * Shares its collaborators with AbstractAuthTask; it adds only the refresh-token login flow.
 */
internal class TokenLoginTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: Executor
) : AbstractAuthTask<TokenLoginSpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {
    override fun start(authSpec: TokenLoginSpec) {
        // The first lambda does the work and yields a result. The second receives that result, and
        // the third receives what the executor passes on error.
        executor.execute({
            // get tokens
            when (val tokensResult = tokenManager.getTokens(
                RefreshGetTokensSpec.NewBuilder()
                    .setRefreshToken(authSpec.refreshToken)
                    .build()
            )) {
                /* -- TokenManager.Failure -- */
                is Failure -> tokensResult
                /* -- TokenManager.Success -- */
                is Success -> {
                    // get remote user config
                    val tokenPair = tokensResult.value
                    // Uses the access token just obtained, not any stored one, for the user config
                    // request.
                    val userConfigResult = userConfigRepository.getUserConfigWithRawData(FetchNew(tokenPair.accessToken))
                    when (userConfigResult) {
                        /* -- UserRepository.Failure -- */
                        is Failure -> userConfigResult
                        /* -- UserRepository.Success -- */
                        is Success -> {
                            // The config and its raw data are both needed, because the transaction
                            // stores the pair together.
                            val userConfigWithRawData = userConfigResult.value
                            // sync log file
                            syncLogFile()
                            // store credentials and user config
                            authStorage.beginTransaction().let { transaction ->
                                transaction.applyCanonicalUserUuid(userConfigWithRawData.userConfig.userInfo.userUUID)
                                // The UUID, tokens and config are staged on the same transaction,
                                // and none of these calls stores anything outside it.
                                tokenManager.applyStoreCanonicalTokensToTransaction(transaction, tokenPair, false)
                                userConfigRepository.applyStoreCanonicalUserConfigToTransaction(transaction, userConfigWithRawData)
                                // A commit Failure is returned unchanged, so no AuthData is
                                // produced unless all three writes are committed.
                                when (val result = transaction.commit()) {
                                    /* -- Transaction.Failure -- */
                                    is Failure -> result
                                    /* -- Transaction.Success -- */
                                    is Success -> {
                                        // Auth finished
                                        result.value
                                        // Built from the in-memory token pair and config rather
                                        // than read back from storage.
                                        val authData = AuthData(tokenPair, userConfigWithRawData.userConfig)
                                        Success(authData)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, {
            // Success or any Failure from the chain above is reported the same way.
            result -> notifyResult(result)
        }, {
            notifyResult(it.asFailure())
        })
    }
}
