/*
 * The Builder collects a required currency and an optional locale, and build throws
 * IllegalArgumentException when no currency was set. format makes a new NumberFormat on each call
 * and fixes both its minimum and its maximum fraction digits to the currency's default count.
 */
package com.zalsavel.ui.text

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats an amount in major units of [currency] the way [locale] writes money, e.g. 5 in EUR for
 * Locale.GERMANY gives "5,00 €".
 */
class CurrencyFormatter private constructor(
    private val currency: Currency,
    private val locale: Locale
) {

    /**
     * A fresh NumberFormat per call keeps format free of shared mutable state.
     */
    fun format(amount: Number): CharSequence {
        val numberFormat = NumberFormat.getCurrencyInstance(locale)
        numberFormat.currency = currency
        // Currency gives -1 for currencies with no fraction digits defined; coerceAtLeast(0) turns
        // that into zero. JPY has 0, so 5 prints with no decimals.
        numberFormat.minimumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        numberFormat.maximumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        // The default HALF_EVEN rounding applies; for example, 1.125 in EUR rounds to 1.12.
        return numberFormat.format(amount)
    }

    class Builder {
        private var currency: Currency? = null
        /**
         * Read when the Builder is created, not at build.
         */
        private var locale: Locale = Locale.getDefault()

        fun currency(currency: Currency) = apply { this.currency = currency }

        fun locale(locale: Locale) = apply { this.locale = locale }

        fun build() = CurrencyFormatter(
            currency ?: throw IllegalArgumentException("currency must not be null"),
            locale
        )
    }
}
