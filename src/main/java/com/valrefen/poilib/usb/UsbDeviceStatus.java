/*
 * Lists the three answers a UsbDeviceValidator gives for a device.
 */
package com.valrefen.poilib.usb;

public enum UsbDeviceStatus {
    VALID,
    INVALID,
    NOT_SUPPORTED
}
