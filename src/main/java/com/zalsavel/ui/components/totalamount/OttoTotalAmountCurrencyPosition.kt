package com.zalsavel.ui.components.totalamount

/**
 * Where the currency symbol stands; value is the integer stored in ta_amountCurrencyPosition.
 */
enum class OttoTotalAmountCurrencyPosition(val value: Int) {
    START(0);

    companion object {
        /** An unmatched value gives START. */
        fun findByValue(value: Int): OttoTotalAmountCurrencyPosition = values().firstOrNull { it.value == value } ?: START
    }
}
