package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.features.Action

/**
 * An action of the card reader feature; payments and refunds carry what the reader flow needs.
 */
public interface CardAction : Action {

    public interface CardPayment : CardAction {
        public val reference: TransactionReference
        public val amount: Long
        public val tippingConfiguration: InternalTippingConfiguration?
        public val enableInstallments: Boolean
        public val hasAlternatives: Boolean
    }

    public interface CardRefund : CardAction {
        public val refundReference: TransactionReference
        public val amount: Long
        public val paymentReferenceId: String?
    }
}
