package com.valrefen.poilib

/**
 * The settings read from a device: each key with its value, or as failed.
 */
class ConfigReadResult(val entries: List<ConfigReadEntry>) {
    sealed class ConfigReadEntry(val key: String) {
        class SuccessEntry(key: String, val value: String) : ConfigReadEntry(key)
        class FailureEntry(key: String) : ConfigReadEntry(key)
    }
}
