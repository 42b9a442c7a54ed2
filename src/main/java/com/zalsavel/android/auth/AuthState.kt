package com.zalsavel.android.auth

/**
 * The sign-in state that [TorlatroAuth] reports to its auth state listeners.
 */
enum class AuthState {
    INITIALIZING,
    LOGGED_OUT,
    LOGGING_IN,
    LOGGED_IN,
    LOGGING_OUT
}
