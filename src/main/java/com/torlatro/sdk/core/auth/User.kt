package com.torlatro.sdk.core.auth

import androidx.lifecycle.MutableLiveData

/**
 * The signed-in merchant as the SDK shows it.
 */
public interface User {

    public interface ProfileImageUrl {
        public val large: String
        public val medium: String
        public val small: String
    }

    public data class Info(
        val userUUID: String,
        val emailAddress: String?,
        val profileImageUrl: ProfileImageUrl?,
    )

    public sealed class AuthState {
        public object Initial : AuthState()
        public object LoggingIn : AuthState()
        public object LoggedOut : AuthState()
        public data class LoggedIn(val info: Info) : AuthState()
    }
}

/**
 * The auth-state LiveData handed to the app; every auth change is posted to each of them.
 */
internal val publicApis: MutableList<MutableLiveData<User.AuthState>> = mutableListOf()
