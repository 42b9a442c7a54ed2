/*
 * Turns QR backend HTTP answers into typed results: QrcCallback reads each OkHttp response's
 * status and JSON body and hands them to a subclass's parse, which maps status codes onto one
 * sealed result class per call, and every outcome, exceptions included, reaches the caller's
 * callback as a Success or a Failure.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.feature.qrc.model.toQrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcSession
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Serializes the object to its JSON text and tags it application/json for an OkHttp request.
 */
internal fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json".toMediaType())

/**
 * Reads the status and JSON body of a [QrcService] answer into its result; a failed call or an
 * unreadable body goes to the callback as a Failure.
 */
internal abstract class QrcCallback<T>(private val callback: (Result<T, Throwable>) -> Unit) : Callback {

    // Called with every status, not just success codes, so each subclass decides what a 4xx or 5xx
    // means.
    abstract fun parse(code: Int, json: JSONObject): T

    override fun onFailure(call: Call, e: IOException) = callback(Failure(e))

    override fun onResponse(call: Call, response: Response) {
        val result = try {
            // use closes the response, and with it its body, whether parse returns or throws.
            response.use {
                val body = it.body?.string().orEmpty()
                // A missing or blank body becomes an empty object; a body that is not JSON throws
                // JSONException, which the catch turns into a Failure.
                Success(parse(it.code, if (body.isBlank()) JSONObject() else JSONObject(body)))
            }
        } catch (e: Exception) {
            // Also catches what parse throws, such as a required key absent from a 200 answer.
            Failure(e)
        }
        // Called outside the try, so an exception thrown by the callback itself is not caught and
        // turned into a second Failure call.
        callback(result)
    }
}

internal class CreateInStoreSessionCallback(callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit) :
    QrcCallback<QrcCreateInStoreSessionResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // Needs both id and wssUrl; either one missing throws and ends as a Failure.
        200, 201 -> QrcCreateInStoreSessionResult.SessionCreated(QrcSession(json.getString("id"), json.getString("wssUrl")))
        // optString gives an empty string when error is absent, so a bare 400 is
        // InvalidInputFormat.
        400 -> if (json.optString("error") == "NO_PRODUCT_NAME") QrcCreateInStoreSessionResult.NoProductName else QrcCreateInStoreSessionResult.InvalidInputFormat
        403 -> QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission
        404 -> QrcCreateInStoreSessionResult.MerchantNotFound
        409 -> QrcCreateInStoreSessionResult.ActivationNotCompleted
        422 -> QrcCreateInStoreSessionResult.SellerDataError
        else -> QrcCreateInStoreSessionResult.BackendError(code)
    }
}

internal class GetInStoreSessionResultCallback(callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit) :
    QrcCallback<QrcGetInStoreSessionResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // Only 200 counts as completed here; a 201 falls to BackendError(201).
        200 -> QrcGetInStoreSessionResult.Completed(json.toQrcPayment())
        403 -> QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission
        404 -> QrcGetInStoreSessionResult.NotFound
        422 -> QrcGetInStoreSessionResult.SellerDataError
        else -> QrcGetInStoreSessionResult.BackendError(code)
    }
}

internal class CancelInStoreSessionCallback(callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit) :
    QrcCallback<QrcCancelInStoreSessionResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        200, 204 -> QrcCancelInStoreSessionResult.Cancelled
        404 -> QrcCancelInStoreSessionResult.NotFound
        else -> QrcCancelInStoreSessionResult.BackendError(code)
    }
}

internal class ActivateOrganizationCallback(callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit) :
    QrcCallback<QrcActivateOrganizationResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // The ack key is required; a 200 without it ends as a Failure rather than a result.
        200, 201 -> QrcActivateOrganizationResult.Started(json.getString("ack"))
        else -> QrcActivateOrganizationResult.BackendError(code)
    }
}

internal class CheckActivationCallback(callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit) :
    QrcCallback<QrcCheckActivationResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // A missing activated key reads as false: {"activated":true} gives Activated, {} gives
        // Pending.
        200 -> if (json.optBoolean("activated")) QrcCheckActivationResult.Activated else QrcCheckActivationResult.Pending
        else -> QrcCheckActivationResult.BackendError(code)
    }
}

internal class GetActivationStateCallback(callback: (Result<QrcActivationStateResult, Throwable>) -> Unit) :
    QrcCallback<QrcActivationStateResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        200 -> QrcActivationStateResult.State(json.optBoolean("activated"))
        else -> QrcActivationStateResult.BackendError(code)
    }
}

internal class RefundPaymentByReferenceCallback(callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit) :
    QrcCallback<QrcRefundPaymentResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // The refund's uuid is required in the answer body.
        200, 201 -> QrcRefundPaymentResult.Refunded(json.getString("uuid"))
        404 -> QrcRefundPaymentResult.NotFound
        409 -> QrcRefundPaymentResult.AlreadyRefunded
        else -> QrcRefundPaymentResult.BackendError(code)
    }
}

internal class RetrievePaymentByReferenceCallback(callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit) :
    QrcCallback<QrcRetrievePaymentResult>(callback) {
    override fun parse(code: Int, json: JSONObject) = when (code) {
        // Same parsing as a completed session, so uuid and amount are required here too.
        200 -> QrcRetrievePaymentResult.Found(json.toQrcPayment())
        404 -> QrcRetrievePaymentResult.NotFound
        else -> QrcRetrievePaymentResult.BackendError(code)
    }
}
