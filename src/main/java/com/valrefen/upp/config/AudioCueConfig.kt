/*
 * One audio cue entry read from the keys Id, File and Enabled; any missing key decodes to null.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioCueConfig(
    @SerialName("Id")
    val id: String? = null,

    @SerialName("File")
    val file: String? = null,

    @SerialName("Enabled")
    val enabled: Boolean? = null
)
