/*
 * Models USB device plug and unplug notifications, each carrying the affected UsbDevice.
 */
package com.torlatro.sdk.feature.cardreader.usb

sealed interface DeviceAttachmentEvent {
    val usbDevice: UsbDevice

    data class Attached(override val usbDevice: UsbDevice) : DeviceAttachmentEvent

    data class Detached(override val usbDevice: UsbDevice) : DeviceAttachmentEvent
}
