package com.valrefen.poilib.usb;

/**
 * Looks among the attached USB devices for the payment devices of one kind.
 */
public interface UsbDeviceFilter {
    UsbDeviceConnection findDevice();

    void cancel();
}
