/*
 * Converts a decimal amount to minor units using the currency's exponent, then packs the amount,
 * currency code and exponent into seven bytes.
 */
package com.valrefen.ram

import com.valrefen.poilib.util.ByteBuilder
import java.math.BigDecimal

data class RamAmount(private val amountDecimal: BigDecimal, private val currency: RamCurrency)
{
    /**
     * For 12.34 with exponent 2 this gives 1234. It throws ArithmeticException if a fraction
     * remains or the value overflows Int.
     */
    private val amount =  amountDecimal.movePointRight(currency.value.exponent).intValueExact()

    fun toByteArray() : ByteArray
    {
        // Field widths 4 + 2 + 1 fill exactly 7 bytes.
        return ByteBuilder(7).apply {
            add(amount, 4)
            add(currency.value.code, 2)
            add(currency.value.exponent, 1)
        }.toArray()
    }
}
