/*
 * Deserializes the optional "Languages" key into a list of LanguageDto entries, which stays null
 * when the key is missing.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanguageSettingsConfig(
    @SerialName("Languages")
    val languages: List<LanguageDto>? = null
)
