/*
 * Judges a vendor/product pair as VALID, INVALID or NOT_SUPPORTED.
 */
package com.valrefen.poilib.usb;

public interface UsbDeviceValidator {
    UsbDeviceStatus isValidUsbDevice(UsbDeviceInfo info);
}
