/*
 * Builds token requests from a spec's form fields, posts them to the token endpoint, and turns the
 * JSON answer into OAuthTokens with an absolute expiry. Tokens are kept in AuthStorage under
 * separate keys, with the scopes joined by spaces. Writes go through a transaction so that a
 * sign-in can commit the tokens together with the user config. storeTokenPair commits the tokens
 * on their own. getStoredTokens rebuilds the tokens from those same keys.
 */
package com.zalsavel.android.auth.token

import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.formUrlEncodedBody
import com.zalsavel.android.net.request
import com.zalsavel.android.serialization.JsonDeserializer
import com.zalsavel.android.serialization.JsonObject
import com.zalsavel.android.serialization.JsonPrimitive

/** The form fields a token request sends besides the client id. */
sealed class GetTokensSpec(internal val fields: Map<String, String>)

/** Exchanges a refresh token (optionally for narrower or other scopes). */
class RefreshGetTokensSpec private constructor(fields: Map<String, String>) : GetTokensSpec(fields) {
    /**
     * build throws IllegalArgumentException unless setRefreshToken was called first.
     */
    class NewBuilder {
        private var refreshToken: String? = null
        private val scopes = mutableListOf<String>()

        fun setRefreshToken(refreshToken: String) = apply { this.refreshToken = refreshToken }

        /**
         * Calls accumulate, and duplicate scopes are kept.
         */
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        /**
         * The scope field is sent only when scopes were added. For example, addScopes("a", "b")
         * sends scope="a b".
         */
        fun build() = RefreshGetTokensSpec(
            mapOf("grant_type" to "refresh_token", "refresh_token" to requireNotNull(refreshToken) { "refreshToken must not be null" }) +
                (if (scopes.isEmpty()) emptyMap() else mapOf("scope" to scopes.joinToString(" ")))
        )
    }
}

/** Exchanges the authorization code that the browser step returned. */
class AuthorizationCodeGetTokensSpec(code: String, redirectUri: String) :
    GetTokensSpec(mapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to redirectUri))

/**
 * Talks to the OAuth token endpoint ({authUrl}/token) and keeps the current tokens in [AuthStorage].
 */
class TokenManager(
    private val httpClient: HttpClient,
    private val environment: BackendEnvironment,
    private val clientDataProvider: ClientDataProvider,
    private val authStorage: AuthStorage
) {

    /** Posts the spec's fields; a non-2xx answer or a body without access_token is a Failure. */
    fun getTokens(spec: GetTokensSpec): Result<OAuthTokens, Throwable> = try {
        val response = httpClient.executeRequest(request {
            url = environment.authUrl.trimEnd('/') + "/token"
            method = HttpMethod.POST
            // client_id is added last, so it would override a spec field with the same key.
            body = formUrlEncodedBody {
                (spec.fields + ("client_id" to clientDataProvider.clientId)).forEach { (key, fieldValue) ->
                    field { name = key; value = fieldValue }
                }
            }
        })
        // A non-2xx answer is not parsed. Its code and error body go into the exception.
        if (!response.isSuccessful) {
            Failure(TokenRequestException(response.code, response.errorBody))
        } else {
            // A null body is passed on as an empty string. Any exception it causes ends in the
            // catch below.
            val json = JsonDeserializer.create().deserialize(response.body.orEmpty(), JsonObject::class)
            // Throws rather than returning a Failure. The catch at the end turns it into one.
            val accessToken = (json["access_token"] as? JsonPrimitive)?.asString
                ?: throw TokenRequestException(response.code, "No access_token in the token response")
            // A missing expires_in gives 0, so expiresAt equals now and isValid is false from then
            // on. For example, expires_in 3600 gives now + 3,600,000 ms.
            val expiresIn = (json["expires_in"] as? JsonPrimitive)?.asLong ?: 0L
            Success(
                OAuthTokens(
                    accessToken = accessToken,
                    refreshToken = (json["refresh_token"] as? JsonPrimitive)?.asString,
                    expiresAt = System.currentTimeMillis() + expiresIn * 1000,
                    scopes = (json["scope"] as? JsonPrimitive)?.asString?.split(' ')?.filter { it.isNotBlank() }.orEmpty()
                )
            )
        }
    } catch (e: Exception) {
        // Network and parse errors also become a Failure here.
        Failure(e)
    }

    /**
     * The access token key alone decides whether tokens exist. A missing expiry reads as 0, which
     * makes the tokens invalid, and missing scopes read as an empty list.
     */
    fun getStoredTokens(): OAuthTokens? = authStorage.getString(AuthStorage.KEY_ACCESS_TOKEN)?.let { accessToken ->
        OAuthTokens(
            accessToken = accessToken,
            refreshToken = authStorage.getString(AuthStorage.KEY_REFRESH_TOKEN),
            expiresAt = authStorage.getLong(AuthStorage.KEY_ACCESS_TOKEN_EXPIRES_AT),
            scopes = authStorage.getString(AuthStorage.KEY_ACCESS_TOKEN_SCOPES)?.split(' ')?.filter { it.isNotBlank() }.orEmpty()
        )
    }

    /**
     * Reads the refresh token straight from storage, whether or not an access token is stored.
     */
    fun getRefreshToken(): String? = authStorage.getString(AuthStorage.KEY_REFRESH_TOKEN)

    /**
     * Adds the tokens to [transaction]. A response without a refresh token keeps the stored one when
     * [keepRefreshToken] is true, and removes it otherwise.
     */
    fun applyStoreCanonicalTokensToTransaction(transaction: AuthStorage.Transaction, tokens: OAuthTokens, keepRefreshToken: Boolean) {
        // An empty scope list is stored as "" and read back as an empty list.
        transaction.putString(AuthStorage.KEY_ACCESS_TOKEN, tokens.accessToken)
            .putLong(AuthStorage.KEY_ACCESS_TOKEN_EXPIRES_AT, tokens.expiresAt)
            .putString(AuthStorage.KEY_ACCESS_TOKEN_SCOPES, tokens.scopes.joinToString(" "))
        // There are three cases. If the refresh token is null and keepRefreshToken is true, the
        // stored token is left alone. If it is null and keepRefreshToken is false, putString(null)
        // removes the key. If it is non-null, it overwrites the stored one.
        if (tokens.refreshToken != null || !keepRefreshToken) {
            transaction.putString(AuthStorage.KEY_REFRESH_TOKEN, tokens.refreshToken)
        }
    }

    /**
     * Opens and commits its own transaction, so the tokens are written without any user config.
     */
    fun storeTokenPair(tokens: OAuthTokens, keepRefreshToken: Boolean): Result<Unit, Throwable> =
        authStorage.beginTransaction().also { applyStoreCanonicalTokensToTransaction(it, tokens, keepRefreshToken) }.commit()
}

/** The token endpoint refused the request. */
class TokenRequestException(val code: Int, message: String?) : Exception("Token request failed ($code): $message")
