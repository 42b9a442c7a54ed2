/*
 * Decodes a language entry with capitalized keys into an id, a name and its audio cue settings.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanguageConfig(
  @SerialName("Id") val id: String? = null,
  @SerialName("Name") val name: String? = null,
  @SerialName("Cues") val cues: List<AudioCueConfig>? = null
)
