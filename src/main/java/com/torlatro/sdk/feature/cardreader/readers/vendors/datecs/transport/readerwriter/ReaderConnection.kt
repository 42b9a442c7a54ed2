/*
 * Tells how a reader is attached. Bluetooth carries no data, while Usb and Dock each hold the USB
 * device and, as data classes, compare equal by that device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal sealed interface ReaderConnection {
    object Bluetooth : ReaderConnection
    data class Usb(val usbDevice: UsbDevice) : ReaderConnection
    data class Dock(val usbDevice: UsbDevice) : ReaderConnection
}
