/*
 * Schedules a PayPal QR payment through QrcTransactionModule and collects every TransactionFlow it
 * emits, against a MockWebServer that serves session creation, a web socket and the payment ack.
 * The module reads the merchant from a UserModule over userConfig. With a merchant that has a
 * currency, it builds QrcTransactionInternalImpl through the factory given in schedule, which
 * talks to the server over HTTP and the socket. With no config, or with no currency, a single
 * failed flow comes out and the server records no request.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.network.QrcServiceImpl
import com.torlatro.sdk.feature.qrc.network.QrcSocketImpl
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.util.Locale

/**
 * A PayPal QR payment action scheduled on the transaction module for the signed-in merchant: the
 * module takes the merchant's currency and organization and runs the transaction against the local
 * QR backend until it ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrcTransactionModuleTest {
    /**
     * A new server for each test instance, started in start and shut down in stop.
     */
    private val server = MockWebServer()
    private val http = OkHttpClient()
    /**
     * Null means no merchant is signed in; tests that need one set it before scheduling.
     */
    private val userConfig = MutableState.create<UserConfig?>(null)

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/qrc/payment" -> MockResponse().setResponseCode(201)
                    .setBody("""{"id":"s-1","wssUrl":"${server.url("/socket").toString().replace("http", "ws")}"}""")
                "/socket" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    // The server replies only after it receives a message, first SUBSCRIBED and
                    // then COMPLETED with the ack URL, so completion depends on the client sending
                    // something first.
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        webSocket.send("""{"type":"SUBSCRIBED","qrcSessionUuid":"s-1"}""")
                        webSocket.send("""{"type":"COMPLETED","ack":"${server.url("/qrc/ack/s-1")}"}""")
                    }

                    // Echoes the client's close code to finish the close handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                    }
                })
                "/qrc/ack/s-1" -> MockResponse().setBody("""{"uuid":"p-1","amount":1250,"currency":"USD"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Binds to loopback on a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun schedule(action: PayPalQrcAction.Payment): List<TransactionFlow> {
        // The factory receives the info the module built. Its validator always answers Ok, the
        // location is fixed, the analytics adapter keeps its default members, and it gets its own
        // event loop.
        val module = QrcTransactionModule(UserModule(userConfig), http) { info ->
            QrcTransactionInternalImpl(
                info,
                object : PaymentTypeValidator { override fun validate(amount: Long) = PaymentTypeValidator.Result.Ok },
                QrcServiceImpl(server.url("/qrc").toString(), "PAYPAL", http),
                { QrcSocketImpl(http) },
                object : LocationInfo { override val lastKnown = LocationData(1.0, 2.0, 3f) },
                object : TransactionAnalyticsAdapter {},
                EventsLoop.create("qrc-test"),
                Log.get("test"),
            )
        }
        // toList collects until the flow completes, and withTimeout fails the test with a
        // cancellation if that takes more than ten seconds.
        return runBlocking { withTimeout(10_000) { module.scheduleTransaction(action.checkoutId, action.checkout, action.reference).toList() } }
    }

    @Test
    fun paymentForTheSignedInMerchantCompletes() {
        // A merchant with organization org-7 and currency USD, which the module is expected to
        // copy into the transaction info.
        userConfig.update { UserConfig(UserInfo("org-7", null, Locale.US, null, CurrencyId("USD")), "h") }
        val action = PayPalQrcAction.Payment(1250, "ref-1")

        val flow = schedule(action)

        // The last emitted flow holds the final state.
        val end = flow.last().state as QrcTransactionInternal.State.Completed
        assertEquals(action.checkoutId, end.id)
        assertEquals("p-1", end.payment.uuid)
        // Currency and organization come from the user config, and the reference comes from the
        // action.
        val info = flow.last().transaction!!.info as QrcTransactionInfoInternal
        assertEquals("USD", info.currency.currencyCode)
        assertEquals("org-7", info.organization)
        assertEquals("ref-1", info.reference)
        // takeRequest returns the first recorded request, which is expected to be the session
        // creation.
        val created = server.takeRequest()
        assertEquals("/qrc/payment", created.path)
        assertEquals(1250L, JSONObject(created.body.readUtf8()).getLong("amount"))
    }

    @Test
    fun paymentWithNoMerchantSignedInFailsWithoutCallingTheBackend() {
        val flow = schedule(PayPalQrcAction.Payment(1250, "ref-1")).single()

        // With no config the failure is NotAuthenticated, no transaction object exists, and the
        // server saw no request.
        assertSame(QrcTransactionFailureReason.NotAuthenticated, (flow.state as QrcTransactionInternal.State.Failed).reason)
        assertNull(flow.transaction)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun paymentForAMerchantWithoutACurrencyFailsWithoutCallingTheBackend() {
        // A config without a currency is also treated as NotAuthenticated.
        userConfig.update { UserConfig(UserInfo("org-7", null, Locale.US, null, null), "h") }

        val flow = schedule(PayPalQrcAction.Payment(1250, "ref-1")).single()

        assertSame(QrcTransactionFailureReason.NotAuthenticated, (flow.state as QrcTransactionInternal.State.Failed).reason)
        assertEquals(0, server.requestCount)
    }
}
