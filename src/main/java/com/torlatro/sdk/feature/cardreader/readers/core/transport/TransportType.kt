package com.torlatro.sdk.feature.cardreader.readers.core.transport

/**
 * How a reader is linked; with several links at once, the one with the lowest [priority] carries
 * the data.
 */
enum class TransportType(val priority: Int) {
    Usb(0),
    Dock(1),
    Bluetooth(2),
}
