/*
 * Starts a refund through the SDK's public entry points against a loopback backend. The SDK is
 * configured, CardReaderActivity is launched with the refund intent, the confirm button is clicked
 * once it shows, and the test waits for the activity to finish. The backend looks up the payment,
 * then records the refund request and answers with the result each test chooses. refund() checks
 * what was sent and returns the activity's result.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.AuthConfig
import com.torlatro.sdk.Configuration
import com.torlatro.sdk.LogConfig
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderActivity
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.torlatroResult
import com.zalsavel.android.auth.BackendEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/**
 * A refund started the way the app starts it, against a local payments backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RefundTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val refundBodies = mutableListOf<JSONObject>()

    private fun backend(refundResult: String) {
        // rawPath keeps percent-encoding, so the lookup only matches when the payment id
        // order-1/abc is sent with its slash encoded as %2F. Any other path gets 404.
        server.createContext("/api/card-payments/") { exchange ->
            val path = exchange.requestURI.rawPath
            val (code, body) = when {
                exchange.requestMethod == "GET" && path == "/api/card-payments/order-1%2Fabc" ->
                    200 to """{"RESPONSE_PAYLOAD":{"cardPaymentUUID":"cp-9","amount":1250,"currency":"EUR","cardType":"VISA","panLastDigits":"4242"}}"""
                // The refund is posted under cp-9, the UUID the lookup returned.
                exchange.requestMethod == "POST" && path == "/api/card-payments/cp-9/refunds" -> {
                    refundBodies += JSONObject(exchange.requestBody.readBytes().decodeToString())
                    // REFUND_AMOUNT is 500, the same as the requested amount.
                    200 to """{"RESULT":"$refundResult","REFUND_AMOUNT":500,"RESPONSE_PAYLOAD":{"cardPaymentUUID":"rf-1"}}"""
                }
                else -> 404 to "{}"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun refund(): TorlatroResult? {
        val app = RuntimeEnvironment.getApplication()
        // The SDK has to be configured before the activity is built.
        val configuration = Configuration.build(app, AuthConfig().apply { clientId = "client"; redirectUrl = "vitamojo://zalsavel-sdk/" }, LogConfig())
        val base = "http://127.0.0.1:${server.address.port}"
        // Auth and API both point at the loopback server.
        configuration.environment = BackendEnvironment("$base/auth", "$base/api")
        configuration.addFeature(CardReaderFeature.Configuration)
        TorlatroSDK.configure(configuration)

        // Extra reference entries travel next to the apiReference; both end up in the request's
        // REFERENCES object.
        val reference = TransactionReference.Builder("refund-7").put("REFUND_EXTRA_INFO", "kiosk").build()
        // The amount 500 is in minor units: with the lookup's EUR currency it is shown as €5.00.
        val intent = ActionUtils.refund(CardReaderAction.Refund(reference, 500, "order-1/abc", null, null), app)
        val activity = Robolectric.buildActivity(CardReaderActivity::class.java, intent).setup().get()

        val confirm = activity.requireViewById<Button>(R.id.torlatro_card_reader_confirm)
        // The confirm button is not shown right away, so the test polls for it.
        waitFor { confirm.isShown }
        assertEquals("Refund €5.00?", activity.requireViewById<TextView>(R.id.torlatro_card_reader_message).text.toString())
        confirm.performClick()
        waitFor { activity.isFinishing }

        // Both tests pass through this check, so even a declined refund finishes with RESULT_OK
        // and carries its outcome in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sent = refundBodies.single()
        assertEquals(500, sent.getLong("REFUND_AMOUNT"))
        assertEquals("refund-7", sent.getJSONObject("REFERENCES").getString("apiReference"))
        assertEquals("kiosk", sent.getJSONObject("REFERENCES").getString("REFUND_EXTRA_INFO"))
        return torlatroResult(shadowOf(activity).resultIntent)
    }

    /**
     * Polls every 20 ms for up to ten seconds, idling the main looper between checks so posted
     * main-thread work runs. Past the deadline, check throws "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun refundOfAPaymentCompletesWithTheBackendsRefund() {
        backend("COMPLETED")
        // Completed carries a RefundPayload built from the lookup and the refund reply.
        val payload = (refund() as TorlatroResult.Completed<*>).payload as RefundPayload
        assertEquals(500, payload.amount)
        assertEquals("cp-9", payload.originalTransactionId)
        assertEquals("rf-1", payload.refundTransactionId)
    }

    @Test
    fun refundTheBackendDeclinesFailsWithItsReason() {
        backend("ALREADY_REFUNDED")
        val reason = (refund() as TorlatroResult.Failed).reason
        // The exact class is compared, so a subclass would not pass.
        assertEquals(RefundFailureReason.AlreadyRefunded::class.java, reason.javaClass)
        // This text is not in the backend reply, so it comes from the SDK's own mapping of
        // ALREADY_REFUNDED.
        assertEquals("The payment is already refunded", (reason as RefundFailureReason).description)
    }
}
