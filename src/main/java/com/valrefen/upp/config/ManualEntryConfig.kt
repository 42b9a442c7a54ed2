/*
 * Maps the "DynamicManualEntry" key to a nullable list of DynamicManualEntryConfig, which defaults
 * to null when the key is absent.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualEntryConfig(
    @SerialName("DynamicManualEntry")
    val dynamicManualEntryConfigs: List<DynamicManualEntryConfig>? = null
)
