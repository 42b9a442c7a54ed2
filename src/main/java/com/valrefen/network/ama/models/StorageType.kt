package com.valrefen.network.ama.models

/**
 * Used to define where to save downloaded resources for a
 * parameter file or mobile content.
 *
 *
 *
 * Azure - Download the resources to local storage provided by Microsoft
 *
 *
 *
 * FilePath - Downloads the resources to local storage provided by the developer
 */
enum class StorageType(val value: Int) {
    Unknown(0),
    Azure(1),
    FilePath(2)
    ;

    companion object {
        @JvmStatic
        fun getStorageType(value: Int): StorageType {
            // Any unmatched value, such as 3 or -1, maps to Unknown instead of throwing.
            return values().find { value == it.value } ?: Unknown
        }
    }
}
