package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.features.Action
import java.util.UUID

/**
 * An action of a QR payments feature (PayPal or Venmo), for the payment type [type].
 */
public interface QrcAction : Action {
    public val type: QrcPaymentType

    /** Takes [amount] (the checkout's) from a buyer who scans the code; [checkoutId] names the transaction. */
    public interface QrcPayment : QrcAction {
        public val checkout: QrcCheckout
        public val reference: String?
        public val checkoutId: UUID
        public val amount: Long
    }

    /** Gives back [amount] of the payment [paymentReference]. */
    public interface QrcRefund : QrcAction {
        public val amount: Long
        public val paymentReference: String
        public val refundReference: String
        public val checkoutId: UUID
    }
}

/** A checkout for this amount in minor units. */
public fun Long.toQrcCheckout(): QrcCheckout = QrcCheckout(this)
