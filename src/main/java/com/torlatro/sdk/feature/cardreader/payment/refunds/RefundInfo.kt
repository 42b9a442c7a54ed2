package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.features.ActionUtils

/**
 * A refund about to be made: the payment, the amount in minor units and the refund's reference.
 */
class RefundInfo private constructor(
    val payment: CardPaymentPayload,
    val amount: Long,
    val reference: TransactionReference,
) {
    class Builder(private val payment: CardPaymentPayload) {
        private var amount: Long = ActionUtils.FULL_REFUND
        private var reference: TransactionReference? = null

        /** [ActionUtils.FULL_REFUND] refunds the whole payment. */
        fun amount(amount: Long) = apply { this.amount = amount }

        fun reference(reference: TransactionReference) = apply { this.reference = reference }

        fun build() = RefundInfo(
            payment,
            if (amount == ActionUtils.FULL_REFUND) payment.amount else amount,
            requireNotNull(reference) { "A refund needs its reference" },
        )
    }
}
