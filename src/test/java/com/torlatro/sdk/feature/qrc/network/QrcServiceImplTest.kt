/*
 * Runs QrcServiceImpl against a JDK HttpServer on a free loopback port, which logs each request as
 * method, URI and body and answers by path. The service's calls report through callbacks; await
 * turns each one into a blocking call with a future and a ten-second limit. createStatus lets a
 * test choose the status that session creation answers with before it makes the call.
 */
package com.torlatro.sdk.feature.qrc.network

import com.sun.net.httpserver.HttpServer
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Currency
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** A QR payment's backend calls on OkHttp 4 against a local server standing in for the QRC service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrcServiceImplTest {
    private lateinit var server: HttpServer
    private val received = mutableListOf<String>()
    private var createStatus = 201
    private lateinit var service: QrcServiceImpl

    @Before
    fun start() {
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The handler runs on the server's thread, not the test thread, so appends to the
            // shared list are synchronized on it.
            synchronized(received) { received.add("${ex.requestMethod} ${ex.requestURI} $body") }
            // Any path other than payment creation and the s-1 ack answers 404 with an empty JSON
            // object.
            val (status, answer) = when (ex.requestURI.path) {
                "/qrc/payment" -> createStatus to """{"id":"s-1","wssUrl":"ws://127.0.0.1/socket"}"""
                "/qrc/ack/s-1" -> 200 to """{"uuid":"p-9","amount":1250,"currency":"USD"}"""
                else -> 404 to "{}"
            }
            val bytes = answer.toByteArray()
            // The length is the byte count of the encoded body, and the headers must be sent
            // before the body is written.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the response stream completes the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The base URL ends in /qrc, so session creation is expected at /qrc/payment.
        service = QrcServiceImpl("http://127.0.0.1:${server.address.port}/qrc", "PAYPAL", OkHttpClient())
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The callback completes the future. get blocks for up to ten seconds and throws
     * TimeoutException if the callback never fires. A failure result is not a Success, so the cast
     * throws, and a failed call shows up as a test error.
     */
    private fun <T> await(call: ((Result<T, Throwable>) -> Unit) -> Unit): T {
        val future = CompletableFuture<Result<T, Throwable>>()
        call { future.complete(it) }
        return (future.get(10, TimeUnit.SECONDS) as Success<T>).value
    }

    @Test
    fun paymentCreatesSessionThenReadsCompletedPayment() {
        val created = await { service.createInStoreSession(QrcCheckout(1250), QrcCoordinates(1.5, 2.5), Currency.getInstance("USD"), it) }
        val session = (created as QrcCreateInStoreSessionResult.SessionCreated).session
        assertEquals("s-1", session.id)
        assertEquals("ws://127.0.0.1/socket", session.wssUrl)
        // Creating a session must send exactly one request.
        val sent = received.single()
        assertTrue(sent, sent.startsWith("POST /qrc/payment "))
        // The logged entry reads "POST /qrc/payment <body>", so the text after the path is the
        // JSON body.
        val body = JSONObject(sent.substringAfter("/qrc/payment "))
        assertEquals(1250L, body.getLong("amount"))
        assertEquals("USD", body.getString("currency"))
        // Longitude is the second QrcCoordinates argument, 2.5.
        assertEquals(2.5, body.getJSONObject("coordinates").getDouble("longitude"), 0.0)

        // The result is fetched from the full ack URL passed in, not from the service's base URL.
        val result = await { service.getInStoreSessionResult("http://127.0.0.1:${server.address.port}/qrc/ack/s-1", it) }
        val payment = (result as QrcGetInStoreSessionResult.Completed).payment
        assertEquals("p-9", payment.uuid)
        assertEquals(1250L, payment.amount)
    }

    @Test
    fun sessionRefusalsMapToTheirResults() {
        // A 409 answer maps to the ActivationNotCompleted singleton, while another error status
        // such as 500 gives a BackendError that carries the code.
        createStatus = 409
        assertSame(QrcCreateInStoreSessionResult.ActivationNotCompleted,
            await { service.createInStoreSession(QrcCheckout(1), QrcCoordinates(0.0, 0.0), Currency.getInstance("USD"), it) })
        createStatus = 500
        val error = await { service.createInStoreSession(QrcCheckout(1), QrcCoordinates(0.0, 0.0), Currency.getInstance("USD"), it) }
        assertEquals(500, (error as QrcCreateInStoreSessionResult.BackendError).code)
    }
}
