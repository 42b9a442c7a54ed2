/*
 * Builds JWT-shaped access tokens from a claims JSON and checks OAuthTokens. isValid must find
 * every requested scope in the space-separated scope claim and enough time left before expiry.
 * isRefreshable depends only on the refresh token being non-blank.
 */
package com.torlatro.sdk.core.auth

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Base64

/** When stored tokens may still be used for a call, and when they can be refreshed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OAuthTokensTest {

    /**
     * Only the middle part carries meaning here: the claims, in URL-safe Base64 without padding.
     */
    private fun jwt(claims: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".sig"

    @Test
    fun validOnlyWithEveryScopeGrantedAndEnoughTimeLeft() {
        val tokens = OAuthTokens(jwt("""{"scope":"payments refunds"}"""), "r-1", expiresInSeconds = 3600)

        assertTrue(tokens.isValid(arrayOf("payments", "refunds")))
        assertFalse(tokens.isValid(arrayOf("payments", "admin")))
        // 3_601_000 is 3601 seconds in milliseconds, one second more than the 3600 seconds the
        // tokens have left.
        assertFalse(tokens.isValid(ttl = 3_601_000))
        assertFalse(OAuthTokens(jwt("""{"scope":"payments"}"""), "r-1", expiresInSeconds = 20).isValid())
        assertFalse(OAuthTokens("not-a-jwt", "r-1", expiresInSeconds = 3600).isValid(arrayOf("payments")))
    }

    @Test
    fun refreshableOnlyWithANonBlankRefreshToken() {
        assertTrue(OAuthTokens(null, "r-1", 0).isRefreshable())
        assertFalse(OAuthTokens(null, " ", 0).isRefreshable())
        assertFalse(OAuthTokens(null, null, 0).isRefreshable())
    }
}
