/*
 * Holds the same three nullable flags as KeyInSettingsDto, under the keys enabled, checkoutEnabled
 * and activated.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key decodes to a null flag through its default instead of failing.
 */
@Serializable
data class KlarnaInStoreSettingsDto(
    @SerialName("enabled") val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled") val isCheckoutEnabled: Boolean? = null,
    @SerialName("activated") val isActivated: Boolean? = null,
)
