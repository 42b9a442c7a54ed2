package com.zalsavel.android.auth

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.token.TokenRequestException
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.httpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Locale

/** The auth SDK against a token and user-config server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TorlatroAuthTest {

    private lateinit var server: HttpServer
    private lateinit var auth: TorlatroAuth

    @Before
    fun setUp() {
        // Port 0 picks a free port, read back through server.address for the base URL; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/auth/token") { exchange ->
                val form = exchange.requestBody.readBytes().decodeToString()
                // Only a form containing refresh_token=good-refresh succeeds. Its body returns
                // at-2 with the payments scope, which the later access-token check relies on.
                val (code, body) = if ("refresh_token=good-refresh" in form) {
                    200 to """{"access_token":"at-2","refresh_token":"rt-2","expires_in":3600,"scope":"payments"}"""
                } else {
                    400 to """{"error":"invalid_grant"}"""
                }
                // A response length of 0 makes HttpServer send a chunked body of any length, so
                // the body need not be measured first.
                exchange.sendResponseHeaders(code, 0)
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            createContext("/api/user/config") { exchange ->
                val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer at-2"
                exchange.sendResponseHeaders(if (authorized) 200 else 401, 0)
                exchange.responseBody.use {
                    if (authorized) it.write("""{"userInfo":{"userUUID":"u-1","emailAddress":"a@b.c","terminalLocale":"en-GB","countryId":"GB","currencyId":"GBP"}}""".toByteArray())
                }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        // The auth and api URLs share the server's base, matching the two contexts' /auth/token
        // and /api/user/config paths.
        auth = TorlatroAuthImpl(TorlatroAuthServices(TorlatroAuth.Configuration.builder()
            .setContext(RuntimeEnvironment.getApplication())
            .setAppName("Kiosk")
            .setClientId("kiosk")
            .setRedirectUrl("izauth://auth")
            .setAutoInitSync(false)
            .setAppLocale(Locale.UK)
            .setHttpClient(httpClient { })
            .addLogger(LogcatLogger())
            .setBackendEnvironment(BackendEnvironment("$base/auth", "$base/api"))
            .build()))
    }

    @After
    fun tearDown() = server.stop(0)

    private fun login(refreshToken: String): Result<AuthData, Throwable> {
        var result: Result<AuthData, Throwable>? = null
        auth.login(TokenLoginSpec(refreshToken)) { result = it }
        // Bounded at 10 s, so a callback that never comes fails the test at result!! instead of
        // hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // In Robolectric, work queued on the main looper runs only when the test idles it, so
            // each round idles it to run anything posted there.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun tokenLoginStoresTokensAndUserConfig() {
        val states = mutableListOf<AuthState>()
        auth.registerAuthStateUpdateListener { states += it }

        val result = login("good-refresh")

        assertEquals("u-1", ((result as Success).value).userConfig.userInfo.userUUID)
        assertTrue(auth.isLoggedIn())
        assertEquals("rt-2", auth.getRefreshTokenOrNull())
        assertEquals("GBP", (auth.getUserConfig() as Success).value.userInfo.currencyId?.code)
        // The stored access token holds the scope, so no new token request is needed.
        assertEquals("at-2", auth.getAccessTokenOrNull(arrayOf("payments")))
        // The listener saw exactly these two states, in this order, with nothing before
        // LOGGING_IN.
        assertEquals(listOf(AuthState.LOGGING_IN, AuthState.LOGGED_IN), states)
    }

    @Test
    fun refusedRefreshTokenFailsAndStaysLoggedOut() {
        val result = login("revoked")

        // The token endpoint's 400 status comes back as the exception's code.
        assertEquals(400, ((result as Failure).error as TokenRequestException).code)
        assertFalse(auth.isLoggedIn())
        assertTrue(auth.getUserConfig() is Failure)
        assertEquals(null, auth.getAccessTokenOrNull(emptyArray()))
    }
}
