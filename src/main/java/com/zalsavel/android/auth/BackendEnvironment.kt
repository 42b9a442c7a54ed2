package com.zalsavel.android.auth

/**
 * The backend the auth SDK signs in against: [authUrl] is the OAuth server's base URL (authorize
 * and token endpoints hang below it), [apiUrl] the base URL of the services that accept its tokens.
 */
data class BackendEnvironment(
    val authUrl: String,
    val apiUrl: String
)
