/*
 * Decodes the same two optional keys, "enabled" and "checkoutEnabled", as GiftCardSettingsDto
 * does, and a missing key leaves its property null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class InvoiceSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null
)
