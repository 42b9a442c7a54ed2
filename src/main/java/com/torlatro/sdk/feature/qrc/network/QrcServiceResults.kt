/*
 * Models the result of each QrcService call as its own sealed class, with objects for outcomes
 * that carry nothing and classes for those that carry a session, payment, uuid, ack, flag or
 * status code.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcSession

/**
 * The answers of [QrcService], one sealed class a call. An HTTP status that the call does not
 * name is a BackendError carrying it.
 */
sealed class QrcCreateInStoreSessionResult {
    /**
     * A plain class, not a data class, so two results compare by identity; match with is, not
     * equals.
     */
    class SessionCreated(val session: QrcSession) : QrcCreateInStoreSessionResult()
    object InvalidInputFormat : QrcCreateInStoreSessionResult()
    object ActivationNotCompleted : QrcCreateInStoreSessionResult()
    object MerchantNotFound : QrcCreateInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcCreateInStoreSessionResult()
    object NoProductName : QrcCreateInStoreSessionResult()
    object SellerDataError : QrcCreateInStoreSessionResult()
    /**
     * A 401 from createInStoreSession lands here as BackendError(401); being a plain class, two
     * with the same code are not equal.
     */
    class BackendError(val code: Int) : QrcCreateInStoreSessionResult()
}

sealed class QrcGetInStoreSessionResult {
    class Completed(val payment: QrcPayment) : QrcGetInStoreSessionResult()
    object NotFound : QrcGetInStoreSessionResult()
    object FeatureNotEnabledOrMissingPermission : QrcGetInStoreSessionResult()
    object SellerDataError : QrcGetInStoreSessionResult()
    class BackendError(val code: Int) : QrcGetInStoreSessionResult()
}

sealed class QrcCancelInStoreSessionResult {
    object Cancelled : QrcCancelInStoreSessionResult()
    object NotFound : QrcCancelInStoreSessionResult()
    class BackendError(val code: Int) : QrcCancelInStoreSessionResult()
}

sealed class QrcActivateOrganizationResult {
    /** The ack is the URL that [QrcService.checkActivation] polls. */
    class Started(val ack: String) : QrcActivateOrganizationResult()
    class BackendError(val code: Int) : QrcActivateOrganizationResult()
}

sealed class QrcCheckActivationResult {
    object Activated : QrcCheckActivationResult()
    object Pending : QrcCheckActivationResult()
    class BackendError(val code: Int) : QrcCheckActivationResult()
}

sealed class QrcActivationStateResult {
    /**
     * Holds the flag as read; a 200 without an activated key gives false.
     */
    class State(val activated: Boolean) : QrcActivationStateResult()
    class BackendError(val code: Int) : QrcActivationStateResult()
}

sealed class QrcRefundPaymentResult {
    /**
     * The uuid of the new refund, taken from the answer body.
     */
    class Refunded(val refundUuid: String) : QrcRefundPaymentResult()
    object NotFound : QrcRefundPaymentResult()
    object AlreadyRefunded : QrcRefundPaymentResult()
    class BackendError(val code: Int) : QrcRefundPaymentResult()
}

sealed class QrcRetrievePaymentResult {
    class Found(val payment: QrcPayment) : QrcRetrievePaymentResult()
    object NotFound : QrcRetrievePaymentResult()
    class BackendError(val code: Int) : QrcRetrievePaymentResult()
}
