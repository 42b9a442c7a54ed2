/*
 * A read-only description of a device. HostSupportFactory passes it to host support constructors,
 * and FirstDataCanadaHostSupport keys its stored sequence number by getSerialNumber2.
 */
package com.valrefen.poilib.properties;

import java.util.List;

/**
 * What a payment device tells about itself.
 */
public interface PoiDeviceProperties {
    String getName();

    PoiDeviceConnectionType getConnectionType();

    String getDriver();

    String getDriverVersion();

    String getFirmwareVersion();

    String getManufacturerName();

    String getProductName();

    String getSerialNumber();

    String getSerialNumber2();

    String getDefaultLabel(int labelTypeId);

    Object getExtraDeviceData();

    /**
     * Pairs with getExtraDeviceData, whose value is an untyped Object.
     */
    Class getExtraDeviceDataClass();

    List<Configuration> getAdditionalConfigurations();
}
