/*
 * Sends each QRC backend call through OkHttp without blocking. Every method builds one Request,
 * either under serviceUrlPlaceholder or at a URL the caller passes as ack, and enqueues it on
 * httpClient. Each method wraps the caller's callback in its own per-endpoint callback class,
 * which then receives the outcome of the call. Paths are joined by plain string templates, so base
 * "B" with path "/payment" becomes "B/payment". A malformed URL makes OkHttp throw
 * IllegalArgumentException from the method itself, before anything is enqueued.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.toJSONObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.util.Currency

/**
 * Implementation of a [QrcService].
 */
class QrcServiceImpl(
    /**
     * The URL placeholder of the QRC service.
     */
    @JvmField val serviceUrlPlaceholder: String,

    /**
     * The type of the QRC service.
     */
    @JvmField val serviceType: String,

    /**
     * The [OkHttpClient] to use for making HTTP requests.
     */
    @JvmField val httpClient: OkHttpClient
) : QrcService {

    override fun activateOrganization(
        coordinates: QrcCoordinates,
        callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit
    ) {
        val json = JSONObject().apply {
            // putOpt leaves a key out when its value is null, so a null coordinates object gives a
            // body with only type.
            putOpt("coordinates", coordinates.toJSONObject())
            putOpt("type", serviceType)
        }
        val request = Request.Builder()
            .method("POST", json.toRequestBody())
            .url("$serviceUrlPlaceholder/onboarding/onboard/self")
            .build()
        // enqueue returns at once; the result reaches the caller only through the wrapped
        // callback.
        httpClient.newCall(request).enqueue(ActivateOrganizationCallback(callback))
    }

    override fun cancelInStoreSession(
        id: String,
        callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit
    ) {
        val request = Request.Builder()
            .method("DELETE", null)
            .url("$serviceUrlPlaceholder/payment/$id")
            .build()
        httpClient.newCall(request).enqueue(CancelInStoreSessionCallback(callback))
    }

    override fun checkActivation(
        ack: String,
        callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit
    ) {
        val request = Request.Builder()
            .method("GET", null)
            .url(ack)
            .build()
        httpClient.newCall(request).enqueue(CheckActivationCallback(callback))
    }

    override fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit
    ) {
        // The checkout, coordinates and currency are turned into the request body by the model's
        // own toJSONObject.
        val json = checkout.toJSONObject(coordinates, currency)
        val request = Request.Builder()
            .method("POST", json.toRequestBody())
            .url("$serviceUrlPlaceholder/payment")
            .build()
        httpClient.newCall(request).enqueue(CreateInStoreSessionCallback(callback))
    }

    override fun getActivationState(
        organization: String,
        callback: (Result<QrcActivationStateResult, Throwable>) -> Unit
    ) {
        val request = Request.Builder()
            .method("GET", null)
            .url("$serviceUrlPlaceholder/onboarding/$organization")
            .build()
        httpClient.newCall(request).enqueue(GetActivationStateCallback(callback))
    }

    override fun getInStoreSessionResult(
        ack: String,
        callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit
    ) {
        // OkHttp rejects a POST with a null body, so an empty JSON object is sent instead.
        val json = JSONObject()
        val request = Request.Builder()
            .method("POST", json.toRequestBody())
            .url(ack)
            .build()
        httpClient.newCall(request).enqueue(GetInStoreSessionResultCallback(callback))
    }

    /**
     * Declares the JSONException that org.json's put may throw.
     */
    @Throws(JSONException::class)
    override fun refundPaymentByReference(
        paymentUuid: String,
        amount: Long,
        callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit
    ) {
        val json = JSONObject().apply {
            put("amount", amount)
        }
        // The Scope.Refund tag can be read from the request with tag(Scope::class.java).
        val request = Request.Builder()
            .method("POST", json.toRequestBody())
            .tag(Scope::class.java, Scope.Refund)
            .url("$serviceUrlPlaceholder/payments/$paymentUuid/refund".toHttpUrl())
            .build()
        httpClient.newCall(request).enqueue(RefundPaymentByReferenceCallback(callback))
    }

    override fun retrievePaymentByReference(
        reference: String,
        callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit
    ) {
        val request = Request.Builder()
            .method("GET", null)
            .url(
                "$serviceUrlPlaceholder/payment"
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("sdkPaymentReference", reference)
                    .build()
            )
            .build()
        httpClient.newCall(request).enqueue(RetrievePaymentByReferenceCallback(callback))
    }
}
