package com.zalsavel.ui.components.textfield

/**
 * A text field state; value is the integer stored in tfc_state.
 */
enum class OttoTextFieldState(val value: Int) {
    DEFAULT(0),
    SUCCESS(1),
    ERROR(2),
    DISABLED(3);

    companion object {
        /** An unmatched value gives DEFAULT. */
        fun findByValue(value: Int): OttoTextFieldState = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
