package com.zalsavel.ui.components.emptystate

/**
 * The empty state image size; value is the integer stored in es_imgSize.
 */
enum class EmptyStateImageSizes(val value: Int) {
    SIZE_DEFAULT(0),
    SIZE_SMALL(1),
    SIZE_MEDIUM(2),
    SIZE_LARGE(3);

    companion object {
        /** An unmatched value gives SIZE_DEFAULT. */
        fun findByValue(value: Int): EmptyStateImageSizes = values().firstOrNull { it.value == value } ?: SIZE_DEFAULT
    }
}
