/*
 * Declares the QR payments backend's calls: each takes its inputs and a callback that receives a
 * Success holding the call's own sealed result or a Failure holding the error.
 */
package com.torlatro.sdk.feature.qrc.network

import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import java.util.Currency

/**
 * The QR payments backend. Each call answers once on its callback, off the caller's thread.
 */
interface QrcService {
    fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit)
    fun cancelInStoreSession(id: String, callback: (Result<QrcCancelInStoreSessionResult, Throwable>) -> Unit)
    fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit)
    fun createInStoreSession(
        checkout: QrcCheckout,
        coordinates: QrcCoordinates,
        currency: Currency,
        callback: (Result<QrcCreateInStoreSessionResult, Throwable>) -> Unit
    )
    fun getActivationState(organization: String, callback: (Result<QrcActivationStateResult, Throwable>) -> Unit)
    /**
     * Takes an ack, not the session id that cancelInStoreSession takes.
     */
    fun getInStoreSessionResult(ack: String, callback: (Result<QrcGetInStoreSessionResult, Throwable>) -> Unit)
    fun refundPaymentByReference(paymentUuid: String, amount: Long, callback: (Result<QrcRefundPaymentResult, Throwable>) -> Unit)
    fun retrievePaymentByReference(reference: String, callback: (Result<QrcRetrievePaymentResult, Throwable>) -> Unit)
}
