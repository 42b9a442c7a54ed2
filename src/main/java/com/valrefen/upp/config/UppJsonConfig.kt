package com.valrefen.upp.config

import com.valrefen.upp.UppContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Data class used to parse the FPUPPCONFIG.JSN file
 * (the nullable fields are optional in the JSON file, assume null if missed)
 *
 * Top-level keys: "Version", "SupplementalUpdate", "Audio", "ManualEntry",
 * "PaymentSettings", "LanguageSettings".
 */
@Serializable
data class UppJsonConfig(
    @SerialName("Version") val version: Int? = null,
    @SerialName("SupplementalUpdate") val supplementalUpdate: Boolean? = null,
    @SerialName("Audio") val audioConfig: AudioConfig? = null,
    @SerialName("ManualEntry") val manualEntryConfig: ManualEntryConfig? = null,
    @SerialName("PaymentSettings") val paymentSettingsConfig: PaymentSettingsConfig? = null,
    @SerialName("LanguageSettings") val languageSettingsConfig: LanguageSettingsConfig? = null
) {
    companion object {
        const val FILE_UPP_CONFIG_JSON = "FPUPPCONFIG.JSN"

        /**
         * Replaces the whole config on the context, so keys missing from this file become null
         * instead of keeping earlier values.
         */
        fun parseUppJsonConfig(context: UppContext, jsonString: String) {
            // The default Json throws on malformed text or any key not declared here, and the
            // context then keeps its previous config.
            context.uppJsonConfig = Json.decodeFromString<UppJsonConfig>(jsonString)
        }
    }
}
