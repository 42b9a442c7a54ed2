package com.zalsavel.android.auth.model

import com.torlatro.android.entities.UserConfig

/**
 * Tokens from the OAuth token endpoint. expiresAt is the access token's expiry in epoch
 * milliseconds; scopes are the ones the server granted.
 */
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Long,
    val scopes: List<String> = emptyList()
) {
    fun isValid(scopes: Array<out String> = emptyArray(), now: Long = System.currentTimeMillis()): Boolean =
        expiresAt > now && this.scopes.containsAll(scopes.toList())
}

/** What a finished sign-in yields. */
data class AuthData(val tokens: OAuthTokens, val userConfig: UserConfig)

/** The URLs a backend service publishes for the signed-in user, by name. */
data class ServiceUrls(val service: String, val urls: Map<String, String>)
