package com.valrefen.poilib.usb;

public final class UsbConnectionHelper {

    private UsbConnectionHelper() { }

    /**
     * Looks for devices with the filter; found devices reach the filter's callbacks.
     */
    public static UsbDeviceConnection findDevices(final UsbDeviceFilter filter) {
        return filter.findDevice();
    }
}
