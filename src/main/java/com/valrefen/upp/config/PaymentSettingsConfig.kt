/*
 * Holds payment settings decoded with kotlinx.serialization, mapping capitalized keys to a
 * currency exponent and optional cashback and EMV file sections.
 */
package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing DefaultCurrencyExponent key yields 2, but an explicit null stays null; missing nested
 * sections decode as null.
 */
@Serializable
data class PaymentSettingsConfig(
    @SerialName("DefaultCurrencyExponent")
    val defaultCurrencyExponent: Int? = 2,

    @SerialName("CashbackSettings")
    val cashbackSettingsConfig: CashbackSettingsConfig? = null,

    @SerialName("EmvConfigurationFiles")
    val emvConfigurationFilesConfig: EmvConfigurationFilesConfig? = null,
)
