package com.valrefen.poilib

/**
 * The settings read from a device: each key with its value, or as failed.
 */
class ConfigReadResult(val data: Array<ConfigReadEntry>) {
    sealed class ConfigReadEntry(val key: String, val value: String?, val isSuccessfulRead: Boolean) {
        class SuccessEntry(key: String, value: String) : ConfigReadEntry(key, value, true)
        class FailureEntry(key: String) : ConfigReadEntry(key, null, false)
    }
}
