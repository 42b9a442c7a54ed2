package com.torlatro.sdk.core.auth

/** Gives OAuth tokens that hold the [scopes] asked for. */
public interface TokenProviderSuspending {
    public suspend fun provideTokens(scopes: Array<String>): OAuthTokens
}
