package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

/** Builds the transaction for each scheduled payment. */
internal interface TransactionFactory {
    fun create(
        id: UUID,
        amount: Long,
        reference: TransactionReference,
        tippingConfiguration: InternalTippingConfiguration,
        features: Long,
    ): Transaction
}
