package com.valrefen.castles.comm

/**
 * Base for device interfaces that track whether they are available.
 */
sealed class DeviceInterface {
    /**
     * Starts false, so an interface is unavailable until setAvailable is called.
     */
    private var isAvailable: Boolean = false

    fun setAvailable() {
        isAvailable = true
    }

    fun setUnavailable() {
        isAvailable = false
    }

    fun isAvailable() = isAvailable
}
