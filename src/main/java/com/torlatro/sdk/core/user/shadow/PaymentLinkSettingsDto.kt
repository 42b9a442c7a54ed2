/*
 * Holds two optional payment-link flags mapped to JSON keys by kotlinx.serialization.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults make a missing key decode as null, which is distinct from false.
 */
@Serializable
data class PaymentLinkSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
)
