package com.torlatro.sdk

import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

/**
 * [TokenProviderSuspending] holding an optional [authProvider]; token requests are expected
 * to go through the TorlatroAuth wrapper, so [provideTokens] is never meant to be called directly.
 */
public class DefaultAuthProvider(
    internal val authProvider: AuthProvider? = null,
) : TokenProviderSuspending {

    /**
     * Always throws AssertionError; reaching this means a token request skipped the TorlatroAuth
     * wrapper.
     */
    override suspend fun provideTokens(scopes: Array<String>): OAuthTokens =
        throw AssertionError("Unreachable state, should call TorlatroAuth wrapper")
}
