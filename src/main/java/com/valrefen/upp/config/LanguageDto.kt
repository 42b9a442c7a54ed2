/*
 * Decodes a language option with capitalized keys into an index, id, description and selection
 * flag.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing Description decodes to an empty string; every other absent field becomes null.
 */
@Serializable
data class LanguageDto(
  @SerialName("Index") val index: Int? = null,
  @SerialName("Id") val id: String? = null,
  @SerialName("Description") val description: String? = "",
  @SerialName("EnableSelection") val enableSelection: Boolean? = null
)
