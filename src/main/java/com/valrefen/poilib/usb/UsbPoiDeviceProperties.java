package com.valrefen.poilib.usb;

import com.valrefen.poilib.properties.PoiDeviceProperties;

/**
 * Properties of a device connected over USB, as the USB descriptor gives them.
 */
public interface UsbPoiDeviceProperties extends PoiDeviceProperties {
    String getVid();

    String getPid();

    String getRev();

    String getManufacturer();

    String getProduct();
}
