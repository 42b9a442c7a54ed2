/*
 * Maps a currency code string from config to a supported currency. findByCurrencyCode matches
 * codeString exactly, so "0978" gives EUR, while "978" or an unlisted code gives the fallback,
 * which is GBP unless another is passed.
 */
package com.valrefen.ram

enum class RamCurrency (val value: CurrencyCode){
    USD (CurrencyCode(2112, 2, "0840")),
    GBP (CurrencyCode(2086, 2, "0826")),
    EUR (CurrencyCode(2424, 2, "0978"));

    class CurrencyCode(val code: Int, val exponent: Int, val codeString: String)

    companion object {
        fun findByCurrencyCode(code: String, currency: RamCurrency = GBP): RamCurrency {
            return RamCurrency.values().firstOrNull() { ramcurrency -> ramcurrency.value.codeString == code } ?: currency
        }
    }
}
