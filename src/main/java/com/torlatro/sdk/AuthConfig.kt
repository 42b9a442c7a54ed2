package com.torlatro.sdk

/**
 * The app's OAuth client: its client id and the redirect URL the login returns to.
 */
public class AuthConfig {
    public var clientId: String? = null
    public var redirectUrl: String? = null
}
