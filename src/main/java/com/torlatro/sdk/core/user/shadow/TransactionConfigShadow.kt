/*
 * Holds decoded transaction settings: per-currency entry maps keyed by string, a payment session
 * idle limit in milliseconds, and supported readers.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CurrencyId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys default to null, except supportedReaders, which defaults to an empty set.
 */
@Serializable
internal data class TransactionConfigShadow(

    @SerialName("CONFIG_BY_CURRENCY")
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntryShadow>>? = null,

    @SerialName("PAYMENT_SESSION_MAX_IDLE_TIME_MS")
    val paymentSessionMaxIdleTimeMs: Long? = null,

    @SerialName("SUPPORTED_READERS")
    val supportedReaders: Set<String>? = emptySet(),
)
