package com.valrefen.poilib.dcc

/**
 * The merchant's texts and currency for the conversion offer screen.
 */
class DccRatesPromptData(
    val localCurrency: String?,
    val localCurrencyCode: String?,
    val paragraph1: String?,
    val paragraph2: String?
) {
    val merchantLocalCurrencyAlpha: String?
        get() = localCurrency

    val merchantLocalCurrencyCode: String?
        get() = localCurrencyCode
}
