/*
 * Serializable transaction limits and a PAN regex string for one config entry, read from
 * upper-case snake-case keys; any absent key decodes as null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionConfigEntryShadow(
    @SerialName("MIN_TRANSACTION_AMOUNT") val minTransactionAmount: Long? = null,
    @SerialName("MAX_TRANSACTION_AMOUNT") val maxTransactionAmount: Long? = null,
    @SerialName("CARD_HOLDER_ENTRY_PAN_REGEX") val cardHolderEntryPanRegex: String? = null
)
