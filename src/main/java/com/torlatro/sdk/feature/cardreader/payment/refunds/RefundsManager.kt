/*
 * Two backend operations behind a callback interface: looking up a card payment by the app's
 * reference, and refunding it. RefundsManagerImpl runs each request on its single-thread executor,
 * so requests go out one at a time in call order. It wraps the caller's callback so results arrive
 * on the main loop. Success returns early from the task. Other outcomes reach onFailure: each
 * handled HTTP status, a missing or unknown refund result, and IO or JSON exceptions each become a
 * failure reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_INFO_AMOUNT
import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS
import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID
import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_INFO_CARD_TYPE
import com.torlatro.sdk.commons.network.KEY_NEW_CURRENCY
import com.torlatro.sdk.commons.network.KEY_REFERENCES
import com.torlatro.sdk.commons.network.KEY_REFUND_AMOUNT
import com.torlatro.sdk.commons.network.KEY_REFUND_RESULT
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOAD
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.android.net.httpClient
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Looks up a card payment by the app's reference and refunds it through the payments backend.
 */
internal interface RefundsManager {

    /**
     * T is the success payload and R the failure reason; the reason is declared nullable.
     */
    interface Callback<T, R> {
        fun onSuccess(payload: T)
        fun onFailure(reason: R?)
    }

    fun retrieveCardPayment(reference: String, callback: Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>)

    /**
     * The refund goes against the payment in info, for info.amount, which RefundInfo has already
     * resolved from FULL_REFUND.
     */
    fun refund(info: RefundInfo, callback: Callback<RefundPayload, RefundFailureReason>)
}

/**
 * Backend calls below [apiUrl], each with the merchant's access token when there is one:
 * GET card-payments/{reference} answers the payment in RESPONSE_PAYLOAD; POST
 * card-payments/{id}/refunds with REFUND_AMOUNT and REFERENCES answers RESULT (COMPLETED or why
 * not) and the refund's id in RESPONSE_PAYLOAD.
 */
internal class RefundsManagerImpl(
    private val apiUrl: String,
    private val accessToken: () -> String?,
    private val translations: Translations,
    private val client: HttpClient = httpClient { },
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) : RefundsManager {

    private val logger = Log.get("RefundsManager")

    /** Callbacks are made on the main thread. */
    private fun <T, R> RefundsManager.Callback<T, R>.main() = object : RefundsManager.Callback<T, R> {
        // Posting defers the call to the main loop, so it runs after the executor task has
        // returned.
        override fun onSuccess(payload: T) = EventsLoop.main.post { this@main.onSuccess(payload) }
        override fun onFailure(reason: R?) = EventsLoop.main.post { this@main.onFailure(reason) }
    }

    override fun retrieveCardPayment(
        reference: String,
        callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    ) {
        // From here on, callback names the main-loop wrapper, so every result below reaches the
        // caller on the main thread.
        val callback = callback.main()
        executor.execute {
            val reason = try {
                // The reference is URL-encoded so it stays one path segment; for example "a/b"
                // becomes "a%2Fb".
                call(request("card-payments/${android.net.Uri.encode(reference)}", HttpMethod.GET, null)).let { response ->
                    when (response.code) {
                        200 -> {
                            val payload = JSONObject(response.body!!).getJSONObject(KEY_RESPONSE_PAYLOAD)
                            // return@execute skips the onFailure call at the end of the task.
                            return@execute callback.onSuccess(payload.toCardPayment(reference))
                        }
                        // The message text comes from translations in the device locale; any other
                        // non-200 status becomes a TechnicalError with its code, for example "HTTP
                        // 500".
                        401, 403 -> RetrieveCardPaymentFailureReason.NotAuthorized(translations.text(com.torlatro.sdk.feature.cardreader.payment.R.string.refunds_failure_not_authorized))
                        404 -> RetrieveCardPaymentFailureReason.NotFound(translations.text(com.torlatro.sdk.feature.cardreader.payment.R.string.refunds_failure_not_found))
                        else -> RetrieveCardPaymentFailureReason.TechnicalError("HTTP ${response.code}")
                    }
                }
            } catch (e: IOException) {
                logger.e("Card payment $reference could not be retrieved", e)
                // Only IO failures are logged, and they get a translated no-connection message.
                RetrieveCardPaymentFailureReason.NetworkError(translations.text(com.torlatro.sdk.feature.cardreader.payment.R.string.no_internet_connection_error))
            } catch (e: org.json.JSONException) {
                // This covers malformed JSON and a missing amount field from toCardPayment.
                RetrieveCardPaymentFailureReason.TechnicalError(e.message.orEmpty())
            }
            // Reached by every path except success.
            callback.onFailure(reason)
        }
    }

    override fun refund(info: RefundInfo, callback: RefundsManager.Callback<RefundPayload, RefundFailureReason>) {
        val callback = callback.main()
        executor.execute {
            // The body holds the amount in minor units and a references object that the reference
            // fills with its id and data.
            val body = JSONObject()
                .put(KEY_REFUND_AMOUNT, info.amount)
                .put(KEY_REFERENCES, JSONObject().also { info.reference.packToObject(it) })
            val reason = try {
                call(
                    request("card-payments/${android.net.Uri.encode(info.payment.transactionId ?: info.payment.referenceId)}/refunds", HttpMethod.POST, body)
                ).let { response ->
                    when (response.code) {
                        200 -> {
                            val json = JSONObject(response.body!!)
                            // A missing result reads as "" and, like any unknown value, becomes
                            // Failed.
                            when (json.optString(KEY_REFUND_RESULT)) {
                                "COMPLETED" -> return@execute callback.onSuccess(
                                    RefundPayload(
                                        amount = json.optLong(KEY_REFUND_AMOUNT, info.amount),
                                        reference = info.reference,
                                        originalTransactionId = info.payment.transactionId,
                                        refundTransactionId = json.optJSONObject(KEY_RESPONSE_PAYLOAD)
                                            ?.optString(KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID),
                                    )
                                )
                                "NOT_REFUNDABLE" -> RefundFailureReason.NotRefundable(translations)
                                "PARTIAL_NOT_SUPPORTED" -> RefundFailureReason.PartialRefundNotSupported(translations)
                                "ALREADY_REFUNDED" -> RefundFailureReason.AlreadyRefunded(translations)
                                "AMOUNT_TOO_HIGH" -> RefundFailureReason.AmountTooHigh(translations)
                                "INSUFFICIENT_FUNDS" -> RefundFailureReason.InsufficientFunds(translations)
                                "EXPIRED" -> RefundFailureReason.RefundExpired(translations)
                                else -> RefundFailureReason.Failed(translations)
                            }
                        }
                        // These reasons build their own text from translations.
                        401, 403 -> RefundFailureReason.NotAuthorized(translations)
                        404 -> RefundFailureReason.NotFound(translations)
                        else -> RefundFailureReason.TechnicalError(translations)
                    }
                }
            } catch (e: IOException) {
                logger.e("Refund of ${info.payment.referenceId} failed", e)
                // IO failures are logged above and reported as a network error.
                RefundFailureReason.NetworkError(translations)
            } catch (e: org.json.JSONException) {
                // Malformed JSON in the answer becomes a technical error.
                RefundFailureReason.TechnicalError(translations)
            }
            callback.onFailure(reason)
        }
    }

    // Trailing slashes are trimmed from apiUrl before joining; for example "base/" and
    // "card-payments/x" give "base/card-payments/x".
    private fun request(path: String, method: HttpMethod, json: JSONObject?): Request = Request.Builder().apply {
        url = apiUrl.trimEnd('/') + "/" + path
        this.method = method
        body = json?.let(::JsonBody)
        // The token is read on every request; without one, the request goes out with no
        // Authorization header.
        accessToken()?.let { token -> headers { put("Authorization", mutableListOf("Bearer $token")) } }
    }.build()

    // Blocks until the answer arrives, so it runs only on the executor thread.
    private fun call(request: Request): Response<String> = client.executeRequest(request)

    private class JsonBody(json: JSONObject) : RequestBody {
        // Encoded once as UTF-8, matching the declared content type.
        private val bytes = json.toString().toByteArray()
        // Each read gets a fresh stream over the same bytes, so the body can be sent more than
        // once.
        override val inputStream: InputStream get() = bytes.inputStream()
        override val contentType = ContentType("application/json", "UTF-8")
        // The length counts bytes, not characters, so non-ASCII text is measured correctly.
        override val contentLength = bytes.size.toLong()
    }

    private fun Translations.text(id: Int) = translate(Translations.LocaleSource.Device, id)

    // optString's empty results become null. The last four digits are prefixed, for example "1234"
    // becomes "**** 1234", and a missing amount throws JSONException.
    private fun JSONObject.toCardPayment(reference: String) = CardPaymentPayload(
        referenceId = reference,
        transactionId = optString(KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID).takeIf { it.isNotEmpty() },
        amount = getLong(KEY_CARD_PAYMENT_INFO_AMOUNT),
        currency = optString(KEY_NEW_CURRENCY).takeIf { it.isNotEmpty() },
        cardType = optString(KEY_CARD_PAYMENT_INFO_CARD_TYPE).takeIf { it.isNotEmpty() },
        maskedPan = optString(KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS).takeIf { it.isNotEmpty() }?.let { "**** $it" },
    )
}
