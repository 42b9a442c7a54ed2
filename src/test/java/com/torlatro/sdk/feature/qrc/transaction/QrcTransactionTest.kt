/*
 * Runs a QR-code transaction against a MockWebServer on loopback that plays the whole backend. Its
 * dispatcher logs every HTTP request and socket message into `requests` and answers by path. The
 * session it hands out names a socket URL that points back at the same server. `run` builds the
 * transaction with a fake validator, location and analytics and a one-thread event loop, starts
 * it, and blocks until it reaches Completed or Failed. Each test first sets `socketEvents`, the
 * script the socket plays back, then checks the end state and the order of the logged calls.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.network.QrcServiceImpl
import com.torlatro.sdk.feature.qrc.network.QrcSocketImpl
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A QR payment from Start to Completed: the session is created on the local backend, the socket
 * it names reports the buyer's scan and the result's ack, and the result is fetched from the ack.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrcTransactionTest {
    private val server = MockWebServer()
    /**
     * The server's threads fill this queue and the test thread drains it with timeouts, which is
     * why it blocks. Entries look like "POST /qrc/payment", or "ws " followed by a socket message.
     */
    private val requests = LinkedBlockingQueue<String>()
    /**
     * Each test sets this before `run`, and the socket listener reads it on a server thread; left
     * empty, the socket answers nothing.
     */
    private var socketEvents = listOf<String>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add("${request.method} ${request.path}")
                return when (request.path) {
                    "/qrc/payment" -> MockResponse().setResponseCode(201)
                        .setBody("""{"id":"s-1","wssUrl":"${server.url("/socket").toString().replace("http", "ws")}"}""")
                    "/socket" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        // Each client message is logged, then every scripted event is sent back in
                        // order; a second client message would replay the whole script.
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            requests.add("ws $text")
                            socketEvents.forEach { webSocket.send(it) }
                        }

                        // Answering the close with the same code completes the close handshake on
                        // the client side.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(code, null)
                        }
                    })
                    "/qrc/ack/s-1" -> MockResponse().setBody("""{"uuid":"p-1","amount":1250}""")
                    else -> MockResponse().setResponseCode(204)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun run(validation: PaymentTypeValidator.Result): QrcTransactionInternal.State {
        val http = OkHttpClient()
        // `post` runs blocks one at a time, in order, on a single thread. The other members throw,
        // so a path that schedules, cancels or asks for a dispatcher ends in an exception instead
        // of a terminal state.
        val loop = object : EventsLoop {
            val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
            override fun post(block: () -> Unit) { executor.execute(block) }
            override fun schedule(tag: Any, delay: Long, unit: TimeUnit, block: () -> Unit) = throw UnsupportedOperationException()
            override fun cancel(tag: Any) = throw UnsupportedOperationException()
            override fun asDispatcher() = throw UnsupportedOperationException()
        }
        // The validator ignores the amount and returns the given result, and every socket made by
        // the factory shares the one OkHttpClient.
        val transaction = QrcTransactionInternalImpl(
            QrcTransactionInfoInternalImpl(UUID.randomUUID(), Currency.getInstance("USD"), "org-1", QrcCheckout(1250), "ref-1"),
            object : PaymentTypeValidator { override fun validate(amount: Long) = validation },
            QrcServiceImpl(server.url("/qrc").toString(), "PAYPAL", http),
            { QrcSocketImpl(http) },
            object : LocationInfo { override val lastKnown = LocationData(1.0, 2.0, 3f) },
            object : TransactionAnalyticsAdapter {},
            loop,
            Log.get("test"),
        )
        val ends = LinkedBlockingQueue<QrcTransactionInternal.State>()
        // Only terminal states are queued, so intermediate states such as the scan never reach
        // `poll`.
        transaction.state.addObserver(StateObserver {
            if (it is QrcTransactionInternal.State.Completed || it is QrcTransactionInternal.State.Failed) ends.add(it)
        })
        transaction.action(QrcTransactionInternal.Action.Start)
        // `poll` gives null after ten seconds without a terminal state, and `!!` turns that into a
        // failure.
        return ends.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun paymentCompletesThroughSessionSocketAndResult() {
        // This is the absolute URL of the ack path on this server; the COMPLETED event carries it,
        // and the result is fetched from it.
        val ack = server.url("/qrc/ack/s-1")
        socketEvents = listOf(
            """{"type":"SUBSCRIBED","qrcSessionUuid":"s-1"}""",
            """{"type":"SCANNED"}""",
            """{"type":"COMPLETED","ack":"$ack"}""",
        )
        val end = run(PaymentTypeValidator.Result.Ok) as QrcTransactionInternal.State.Completed
        assertEquals("p-1", end.payment.uuid)
        // Expected order: the session POST, the socket upgrade GET, the client's message naming
        // session s-1, then the POST to the ack URL that returned payment p-1.
        assertEquals("POST /qrc/payment", requests.poll(1, TimeUnit.SECONDS))
        assertEquals("GET /socket", requests.poll(1, TimeUnit.SECONDS))
        assertEquals("s-1", JSONObject(requests.poll(1, TimeUnit.SECONDS)!!.removePrefix("ws ")).getString("qrcSessionUuid"))
        assertEquals("POST /qrc/ack/s-1", requests.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun buyerCancelOnTheSocketFailsAndCancelsTheSession() {
        socketEvents = listOf("""{"type":"ERROR","errorType":"CANCELLED"}""")
        val end = run(PaymentTypeValidator.Result.Ok) as QrcTransactionInternal.State.Failed
        assertEquals(QrcTransactionFailureReason.CancelledByBuyer, end.reason)
        // Entries are polled, up to 2 s each, until the first DELETE; if none comes, the sequence
        // ends at null and `first` throws.
        assertEquals("DELETE /qrc/payment/s-1", generateSequence { requests.poll(2, TimeUnit.SECONDS) }.first { it.startsWith("DELETE") })
    }

    @Test
    fun amountOverTheLimitFailsBeforeAnyCall() {
        val end = run(PaymentTypeValidator.Result.AboveMaximum(1000)) as QrcTransactionInternal.State.Failed
        assertEquals(1000L, (end.reason as QrcTransactionFailureReason.AboveMaximum).amount)
        // No HTTP or socket request reached the server, so validation runs before any session is
        // created.
        assertEquals(0, server.requestCount)
    }
}
