/*
 * Two cashback prompt modes, serialized as the strings Standard and Extended rather than as the
 * constant names.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CashbackPromptMethod {
    @SerialName("Standard")
    STANDARD,

    @SerialName("Extended")
    EXTENDED
}
