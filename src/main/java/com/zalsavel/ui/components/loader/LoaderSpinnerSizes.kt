package com.zalsavel.ui.components.loader

/**
 * The loader spinner size; value is the integer stored in loader_spinnerSize.
 */
enum class LoaderSpinnerSizes(val value: Int) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2);

    companion object {
        /** An unmatched value gives SIZE_SMALL. */
        fun findByValue(value: Int): LoaderSpinnerSizes = values().firstOrNull { it.value == value } ?: SIZE_SMALL
    }
}
