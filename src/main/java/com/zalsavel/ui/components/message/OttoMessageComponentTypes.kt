package com.zalsavel.ui.components.message

/**
 * value is the integer stored in msg_type. The type no longer changes the design; it is only kept.
 */
enum class OttoMessageComponentTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        /**
         * An unmatched value returns STATIC, so a bad msg_type still inflates.
         */
        fun findByValue(value: Int): OttoMessageComponentTypes {
            return values().firstOrNull { it.value == value } ?: STATIC
        }
    }
}
