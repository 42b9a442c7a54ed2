/*
 * Holds an OAuth token pair read from a token response and checks whether the access token is
 * usable. The absolute expiry defaults to construction time plus expires_in. The granted scopes
 * are read once from the access token's JWT claims, and are empty if it does not decode. isValid
 * combines both checks with a requested scope set and a minimum remaining lifetime.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.extensions.safe
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthTokens(
    @SerialName("access_token")
    val accessToken: String?,

    @SerialName("refresh_token")
    val refreshToken: String?,

    /**
     * Access Token's Time To Live in Seconds
     */
    @SerialName("expires_in")
    val expiresInSeconds: Long,

    /**
     * Timestamp for access token expiry
     */
    internal val expires: Long = expiresInSeconds * 1000 + System.currentTimeMillis()
) : Loggable
{
    /**
     * OAuth Scopes granted, derived from the access token
     */
    private val scopesGranted: List<String> = accessToken?.decodeAsJwtOrNull()?.scopes.orEmpty()

    internal val validTimeMillis get() = expires - System.currentTimeMillis()

    internal fun isRefreshable() = refreshToken.isNullOrBlank().not()

    // With the defaults, no scopes are required, but a token expiring in 20 seconds fails because
    // 20,000 ms is below the 30,000 ms TTL.
    internal fun isValid(
        scopes: Array<out String> = emptyArray(),
        ttl: Long = DEFAULT_MINIMUM_TOKEN_TTL,
    ): Boolean =
        scopesGranted.containsAll(scopes.toList()).and(validTimeMillis >= ttl)
            .also { debug(this@OAuthTokens, "Valid ($it): Granted $scopesGranted :: Requested ${scopes.joinToString(", ")}") }

    companion object
    {
        const val DEFAULT_MINIMUM_TOKEN_TTL = 30_000L
    }

    override fun toString() = "OAuthTokens(accessToken: ${accessToken?.safe}, refreshToken: ${refreshToken?.safe}, expiresInSeconds: $expiresInSeconds)"
}
