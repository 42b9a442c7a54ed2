package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration for dynamic manual entry.
 */
@Serializable
data class DynamicManualEntryConfig(
    /**
     * The card type this configuration applies to.
     */
    @SerialName("CardType")
    val cardType: String? = null,

    /**
     * Whether CVV is required for this card type.
     */
    @SerialName("CvvRequired")
    val cvvRequired: Boolean? = null,

    /**
     * Whether expiration date is required for this card type.
     */
    @SerialName("ExpirationDateRequired")
    val expirationDateRequired: Boolean? = null
)
