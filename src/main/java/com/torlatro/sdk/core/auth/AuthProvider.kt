package com.torlatro.sdk.core.auth

/**
 * The app's own sign-in, which an app may hand to [com.torlatro.sdk.DefaultAuthProvider] in place
 * of the SDK's.
 */
public interface AuthProvider
