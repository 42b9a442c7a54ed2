/*
 * Supplies one fixed identity for every emulated device: the device name doubles as the product
 * name and the connection is always up. Serial numbers, labels and extra data are placeholders.
 */
package com.valrefen.poilib.emulated;

import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.properties.PoiDeviceProperties;

import java.util.List;

/**
 * Device properties that are provided to all the emulated devices
 */
class EmulatedDeviceProperties implements PoiDeviceProperties {
    public static final String DEVICE_NAME = "Emulated Device";
    public static final String DRIVER = "EMULATED";
    public static final String FIRMWARE = "1.0";
    public static final String MANUFACTURER_NAME = "ValreFen";

    @Override
    public String getName() {
        return DEVICE_NAME;
    }

    @Override
    public PoiDeviceConnectionType getConnectionType() {
        return PoiDeviceConnectionType.ALWAYS_CONNECTED;
    }

    @Override
    public String getDriver() {
        return DRIVER;
    }

    @Override
    public String getDriverVersion() {
        // Hard-coded here, separate from the FIRMWARE constant used for the firmware version.
        return "1.46.0";
    }

    @Override
    public String getFirmwareVersion() {
        return FIRMWARE;
    }

    @Override
    public String getManufacturerName() {
        return MANUFACTURER_NAME;
    }

    @Override
    public String getProductName() {
        return DEVICE_NAME;
    }

    @Override
    public String getSerialNumber() {
        // An empty serial is shorter than six characters, so ChasePaymentechCanadaHostSupport
        // skips it when deriving its RRNO prefix.
        return "";
    }

    @Override
    public String getSerialNumber2() {
        return "";
    }

    @Override
    public String getDefaultLabel(int labelTypeId) {
        return "";
    }
    @Override
    public Object getExtraDeviceData(){
        // A new plain Object on each call, matching the Object.class reported by
        // getExtraDeviceDataClass.
        return new Object();
    }

    @Override
    public Class getExtraDeviceDataClass(){
        return Object.class;
    }

    /**
     * Returns null rather than an empty list, so callers must null-check before iterating.
     */
    @Override
    public List<Configuration> getAdditionalConfigurations() {
        // Nothing here
        return null;
    }
}
