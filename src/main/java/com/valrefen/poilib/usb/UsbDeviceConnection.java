package com.valrefen.poilib.usb;

/**
 * The outcome of looking for a USB payment device.
 */
public enum UsbDeviceConnection {
    CONNECTED,
    ATTEMPTED,
    INVALID,
    FAILED
}
