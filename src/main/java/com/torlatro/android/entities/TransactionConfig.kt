package com.torlatro.android.entities

/**
 * Payment limits per currency and payment method, the idle time after which a payment session
 * ends, and the reader identifiers the merchant may use.
 */
data class TransactionConfig(
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
    val paymentSessionMaxIdleTimeMs: Long,
    val supportedReaders: Set<String>,
)

data class TransactionConfigEntry(
    val minTransactionAmount: Long?,
    val maxTransactionAmount: Long?,
    val cardHolderEntryPanRegex: String?,
)
