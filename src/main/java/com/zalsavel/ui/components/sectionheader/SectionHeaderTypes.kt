package com.zalsavel.ui.components.sectionheader

/**
 * The section header title size; value is the integer stored in sh_type.
 */
enum class SectionHeaderTypes(val value: Int) {
    DEFAULT(0),
    SMALL(1);

    companion object {
        /** An unmatched value gives DEFAULT. */
        fun findByValue(value: Int): SectionHeaderTypes = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
