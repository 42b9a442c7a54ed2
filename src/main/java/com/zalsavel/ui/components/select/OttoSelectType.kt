package com.zalsavel.ui.components.select

/**
 * How options are picked; value is the integer stored in sc_type and equals the ordinal.
 */
enum class OttoSelectType(val value: Int) {
    SINGLE(0),
    SINGLE_RADIO_BUTTON(1),
    MULTIPLE(2);

    companion object {
        /** An unmatched value gives SINGLE. */
        fun findByValue(value: Int): OttoSelectType = values().firstOrNull { it.value == value } ?: SINGLE
    }
}
