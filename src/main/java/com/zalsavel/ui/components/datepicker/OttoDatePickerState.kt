package com.zalsavel.ui.components.datepicker

/**
 * The date picker fields' state; value is the integer stored in dp_state.
 */
enum class OttoDatePickerState(val value: Int) {
    DEFAULT(0),
    SUCCESS(1),
    ERROR(2),
    DISABLED(3);

    companion object {
        /** An unmatched value gives DEFAULT. */
        fun findByValue(value: Int): OttoDatePickerState = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
