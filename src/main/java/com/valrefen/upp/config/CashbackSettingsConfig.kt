package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cashback-related settings.
 *
 * @property enableContactlessCashback Enable cashback for contactless transactions.
 * @property enableSwipeCashback Enable cashback for magstripe transactions.
 * @property cashbackPromptMethod Cashback prompt method.
 * @property cashbackWithPurchaseDomesticAids Domestic AIDs for cashback with purchase.
 * @property cashbackWithPurchaseInternationalAids International AIDs for cashback with purchase.
 * @property cashbackWithoutPurchaseDomesticAids Domestic AIDs for cashback without purchase.
 * @property cashbackWithoutPurchaseInternationalAids International AIDs for cashback without purchase.
 */
@Serializable
data class CashbackSettingsConfig(
    @SerialName("EnableContactlessCashback")
    val enableContactlessCashback: Boolean? = true,

    @SerialName("EnableSwipeCashback")
    val enableSwipeCashback: Boolean? = true,

    @SerialName("CashbackPromptMethod")
    val cashbackPromptMethod: CashbackPromptMethod? = CashbackPromptMethod.STANDARD,

    @SerialName("CashbackWithPurchaseDomesticAids")
    val cashbackWithPurchaseDomesticAids: List<String>? = listOf("*"),

    @SerialName("CashbackWithPurchaseInternationalAids")
    val cashbackWithPurchaseInternationalAids: List<String>? = listOf("*"),

    @SerialName("CashbackWithoutPurchaseDomesticAids")
    val cashbackWithoutPurchaseDomesticAids: List<String>? = listOf("*"),

    @SerialName("CashbackWithoutPurchaseInternationalAids")
    val cashbackWithoutPurchaseInternationalAids: List<String>? = listOf("*")
)
