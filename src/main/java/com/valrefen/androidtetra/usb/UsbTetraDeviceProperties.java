/*
 * Reports a USB device's descriptor fields as device properties, reading them from UsbDevice on
 * every call. The connection type and driver version are fixed values.
 */
package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbDevice;

import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.usb.UsbPoiDeviceProperties;
import com.valrefen.upp.AbstractUppDeviceProperties;

/**
 * Properties of a UPP (Tetra) device on USB: its USB descriptor, and what the device reports
 * once the lane is open.
 */
public class UsbTetraDeviceProperties extends AbstractUppDeviceProperties implements UsbPoiDeviceProperties {
    private final UsbDevice device;

    public UsbTetraDeviceProperties(final UsbDevice device) {
        super();
        this.device = device;
    }

    @Override
    public String getName() {
        return device.getDeviceName();
    }

    @Override
    public PoiDeviceConnectionType getConnectionType() {
        return PoiDeviceConnectionType.USB;
    }

    @Override
    public String getDriverVersion() {
        return "1.46.0";
    }

    @Override
    public String getVid() {
        // Vendor and product ids are four uppercase hex digits with leading zeros; for example,
        // vendor id 0x0B00 gives "0B00".
        return String.format("%04X", device.getVendorId());
    }

    @Override
    public String getPid() {
        return String.format("%04X", device.getProductId());
    }

    @Override
    public String getRev() {
        return device.getVersion();
    }

    @Override
    public String getManufacturer() {
        // The manufacturer and product names come from the USB descriptor and can be null when the
        // device reports none.
        return device.getManufacturerName();
    }

    @Override
    public String getProduct() {
        return device.getProductName();
    }
}
