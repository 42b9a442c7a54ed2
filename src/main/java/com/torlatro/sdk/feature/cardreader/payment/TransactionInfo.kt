package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import java.util.UUID

/**
 * A scheduled payment as the reader's state managers see it. [amount] is the amount charged
 * before the gratuity, which stands apart in [gratuity]; [features] are TransactionsManager's FEATURE_ bits.
 */
class TransactionInfo(
    override val id: UUID,
    override val amount: Long,
    val gratuity: GratuityInfo,
    val paymentConfiguration: PaymentConfiguration,
    override val reference: TransactionReference,
    val features: Long = 0,
    val clientMetadataId: String? = null,
) : PurchaseInfo {
    fun mutate(amount: Long, gratuity: GratuityInfo): TransactionInfo =
        TransactionInfo(id, amount, gratuity, paymentConfiguration, reference, features, clientMetadataId)
}
