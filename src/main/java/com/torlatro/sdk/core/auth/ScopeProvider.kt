package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

/** The OAuth scopes a token needs for a call of a [Scope]. */
internal fun interface ScopeProvider {
    fun scopes(scope: Scope): Array<String>
}

/**
 * The scopes of a call: the payments service's source, as TorlatroAuth.getAccessTokenOrNull names
 * it for paypal-custom-payments.
 */
internal fun Scope.toAuthScopes(): Array<String> = when (this) {
    Scope.Payment, Scope.Refund -> arrayOf("urn:torlatro:oauth:scope:paypal-custom-payments:central")
}

/** The URLs a backend service publishes for the signed-in user, as the auth service reads them. */
internal typealias ServiceUrls = com.zalsavel.android.auth.model.ServiceUrls
