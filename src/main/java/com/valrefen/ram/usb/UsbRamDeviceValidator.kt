/*
 * Accepts a USB device only if its vendor and product id pair is in a fixed set of four default
 * pairs plus any pairs passed in; every other device gets NOT_SUPPORTED, never INVALID. Lookup is
 * set membership, so it relies on UsbDeviceInfo's equals and hashCode, and duplicate pairs
 * collapse into one entry.
 */
package com.valrefen.ram.usb

import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceInfo
import com.valrefen.poilib.usb.UsbDeviceStatus
import com.valrefen.poilib.usb.UsbDeviceValidator

class UsbRamDeviceValidator(logger: Logger,vararg devices: UsbDeviceInfo): UsbDeviceValidator {
    private val validDeviceIds: Set<UsbDeviceInfo>
    val logger: Logger

    override fun isValidUsbDevice(info: UsbDeviceInfo): UsbDeviceStatus {
        return if (validDeviceIds.contains(info)) {
            UsbDeviceStatus.VALID
        } else {
            UsbDeviceStatus.NOT_SUPPORTED
        }
    }

    init {
        val defaultIds: MutableSet<UsbDeviceInfo> = HashSet()
        defaultIds.add(UsbDeviceInfo(0x0B00, 0x0084))
        defaultIds.add(UsbDeviceInfo(0x0B00, 0x0081))
        defaultIds.add(UsbDeviceInfo(0x0B00, 0x0052))
        defaultIds.add(UsbDeviceInfo(0x0B00, 0x0083))
        defaultIds.addAll(devices)
        validDeviceIds = defaultIds
        this.logger = LogShim(logger)
    }

}
