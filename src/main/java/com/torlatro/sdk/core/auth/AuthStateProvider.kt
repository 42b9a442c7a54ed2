package com.torlatro.sdk.core.auth

import androidx.lifecycle.LiveData

/** Where the merchant's sign-in state is followed. */
internal interface AuthStateProvider {
    val authState: LiveData<User.AuthState>
}
