/*
 * Builds authorization-code authorize URLs. Callers fill an OAuthUriSpec through its NewBuilder,
 * and OAuthUriManager combines the spec with the client id and redirect URL from
 * ClientDataProvider into a Uri under the environment's auth URL.
 */
package com.zalsavel.android.auth

import android.net.Uri
import com.zalsavel.android.auth.dto.ClientInfo
import java.util.Locale

/** LOGIN signs a user in; VERIFY makes the user sign in again (prompt=login). */
enum class OAuthUriType {
    LOGIN,
    VERIFY
}

/** What goes into an authorize URL besides the client. */
class OAuthUriSpec private constructor(
    val type: OAuthUriType,
    val scopes: List<String>,
    val extraQueryParams: List<Pair<String, String>>,
    val username: String?,
    val locale: Locale?,
    val state: String?
) {
    class NewBuilder {
        private var type = OAuthUriType.LOGIN
        private val scopes = mutableListOf<String>()
        private val extraQueryParams = mutableListOf<Pair<String, String>>()
        private var username: String? = null
        private var locale: Locale? = null
        private var state: String? = null

        fun setType(type: OAuthUriType) = apply { this.type = type }
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }
        fun addExtraQueryParams(vararg params: Pair<String, String>) = apply { extraQueryParams += params }
        fun setUsername(username: String?) = apply { this.username = username }
        fun setLocale(locale: Locale?) = apply { this.locale = locale }
        fun setState(state: String?) = apply { this.state = state }

        /**
         * build copies both lists, so later builder calls do not change a spec already built.
         */
        fun build() = OAuthUriSpec(type, scopes.toList(), extraQueryParams.toList(), username, locale, state)
    }
}

/**
 * The app's OAuth client: the client id it is registered under, the app name and the redirect URL
 * the browser returns to.
 */
class ClientDataProvider(
    val clientId: String,
    val appName: String,
    val redirectUrl: String
) {
    /**
     * A new ClientInfo on every read.
     */
    val clientInfo: ClientInfo get() = ClientInfo(clientId, appName)
}

/** Builds {authUrl}/authorize URLs for the authorization-code flow. */
class OAuthUriManager(
    private val environment: BackendEnvironment,
    private val clientDataProvider: ClientDataProvider
) {
    /**
     * Trailing slashes are trimmed first, so an authUrl ending in '/' still gets a single slash
     * before authorize.
     */
    fun buildUri(spec: OAuthUriSpec): Uri = Uri.parse(environment.authUrl.trimEnd('/') + "/authorize").buildUpon()
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientDataProvider.clientId)
        .appendQueryParameter("redirect_uri", clientDataProvider.redirectUrl)
        .apply {
            // Scopes go into one space-separated parameter, e.g. "openid" and "email" give
            // scope=openid email; an empty list omits it, just as a null state, username or locale
            // omits its parameter.
            if (spec.scopes.isNotEmpty()) appendQueryParameter("scope", spec.scopes.joinToString(" "))
            spec.state?.let { appendQueryParameter("state", it) }
            spec.username?.let { appendQueryParameter("login_hint", it) }
            spec.locale?.let { appendQueryParameter("ui_locales", it.toLanguageTag()) }
            if (spec.type == OAuthUriType.VERIFY) appendQueryParameter("prompt", "login")
            // Extra parameters come last, in order and without deduplication, so a key such as
            // prompt may appear twice.
            spec.extraQueryParams.forEach { (key, value) -> appendQueryParameter(key, value) }
        }
        .build()
}
