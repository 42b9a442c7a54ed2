package com.zalsavel.ui.components.totalamount

/**
 * The total amount type; value is the integer stored in ta_amountType.
 */
enum class OttoTotalAmountType(val value: Int) {
    STATIC(0);

    companion object {
        /** An unmatched value gives STATIC. */
        fun findByValue(value: Int): OttoTotalAmountType = values().firstOrNull { it.value == value } ?: STATIC
    }
}
