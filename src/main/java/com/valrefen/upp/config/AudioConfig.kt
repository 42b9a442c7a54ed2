/*
 * Audio settings decoded by kotlinx.serialization from the keys EnableCues and Languages; a
 * missing key leaves its field null.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioConfig(
    @SerialName("EnableCues")
    val enableCues: Boolean? = null,

    @SerialName("Languages")
    val languages: List<LanguageConfig>? = null
)
