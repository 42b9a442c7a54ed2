/*
 * Fetches the signed-in user's config from the backend with a bearer token, turns its JSON into a
 * UserConfig, and keeps the exact response text so that it can be stored and parsed again later.
 * Fetching does not write anything: the caller adds the raw text to an AuthStorage transaction
 * with applyStoreCanonicalUserConfigToTransaction and commits it. The stored config and the
 * fetched config go through the same parse, so both carry the same userInfoHash for the same JSON.
 * Both reading methods turn any exception into a Failure instead of throwing.
 */
package com.zalsavel.android.auth.repository

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.Header
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.request
import com.zalsavel.android.serialization.JsonDeserializer
import com.zalsavel.android.serialization.JsonObject
import com.zalsavel.android.serialization.JsonPrimitive
import java.security.MessageDigest
import java.util.Locale

/** Fetch the user config from the backend with this access token. */
class FetchNew(val accessToken: String)

/** A user config with the JSON it was read from, which is what gets stored. */
class UserConfigWithRawData(val userConfig: UserConfig, val rawData: String)

/**
 * The signed-in user's config: fetched from {apiUrl}/user/config, stored as its raw JSON
 * ({"userInfo": {"userUUID", "emailAddress", "terminalLocale", "countryId", "currencyId",
 * "profileImageUrl"}}) and read back from storage.
 */
class UserConfigRepository(
    private val httpClient: HttpClient,
    private val environment: BackendEnvironment,
    private val authStorage: AuthStorage
) {

    /** The stored config; a Failure when no user is signed in. */
    fun getUserConfig(): Result<UserConfig, Throwable> = try {
        // The stored text is parsed again on every call. A missing key gives a Failure, not null.
        authStorage.getString(AuthStorage.KEY_USER_CONFIG)?.let { Success(parse(it)) }
            ?: Failure(IllegalStateException("No user config stored"))
    } catch (e: Exception) {
        // Parse errors from stored JSON end here, for example a missing userUUID.
        Failure(e)
    }

    /**
     * Returns the parsed config together with the untouched body. It stores nothing itself.
     */
    fun getUserConfigWithRawData(fetch: FetchNew): Result<UserConfigWithRawData, Throwable> = try {
        val response = httpClient.executeRequest(request {
            url = environment.apiUrl.trimEnd('/') + "/user/config"
            headers { put("Authorization", mutableListOf("Bearer ${fetch.accessToken}")); put(Header.NAME_ACCEPT, mutableListOf("application/json")) }
        })
        // A success code with a null body also takes the failure branch.
        if (response.isSuccessful && response.body != null) {
            // The raw body is kept exactly as received, so that the stored value parses back to
            // this same config.
            Success(UserConfigWithRawData(parse(response.body), response.body))
        } else {
            Failure(IllegalStateException("User config request failed (${response.code}): ${response.errorBody}"))
        }
    } catch (e: Exception) {
        Failure(e)
    }

    /**
     * Only stages the value. It is written when the caller commits the transaction, together with
     * the tokens and the uuid.
     */
    fun applyStoreCanonicalUserConfigToTransaction(transaction: AuthStorage.Transaction, userConfigWithRawData: UserConfigWithRawData) {
        transaction.putString(AuthStorage.KEY_USER_CONFIG, userConfigWithRawData.rawData)
    }

    private fun parse(raw: String): UserConfig {
        val json = JsonDeserializer.create().deserialize(raw, JsonObject::class)
        // Throws when "userInfo" is absent or is not an object. Both callers catch this and turn
        // it into a Failure.
        val userInfo = json["userInfo"] as JsonObject
        // An absent or non-primitive field reads as null.
        fun string(key: String) = (userInfo[key] as? JsonPrimitive)?.asString
        // Only userUUID is required, and a missing terminalLocale falls back to the device
        // default. The hash is the SHA-256 of userInfo's text form, written as 64 lowercase hex
        // characters.
        return UserConfig(
            userInfo = UserInfo(
                userUUID = requireNotNull(string("userUUID")) { "userUUID missing" },
                emailAddress = string("emailAddress"),
                terminalLocale = string("terminalLocale")?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault(),
                countryId = string("countryId")?.let { CountryId(it) },
                currencyId = string("currencyId")?.let { CurrencyId(it) },
                profileImageUrl = string("profileImageUrl"),
            ),
            userInfoHash = MessageDigest.getInstance("SHA-256").digest(userInfo.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }
        )
    }
}
