package com.torlatro.android.entities

import kotlinx.serialization.Serializable

/** An ISO 3166 country code, e.g. "US". */
@Serializable
@JvmInline
value class CountryId(val code: String) {
    companion object {
        val US = CountryId("US")
    }
}

/** An ISO 4217 currency code, e.g. "EUR". */
@Serializable
@JvmInline
value class CurrencyId(val code: String)
