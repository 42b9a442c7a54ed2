package com.zalsavel.ui.components.datepicker

/**
 * One date or a range of dates; value is the integer stored in dp_type.
 */
enum class OttoDatePickerType(val value: Int) {
    SINGLE(0),
    RANGE(1);

    companion object {
        /** An unmatched value gives SINGLE. */
        fun findByValue(value: Int): OttoDatePickerType = values().firstOrNull { it.value == value } ?: SINGLE
    }
}
