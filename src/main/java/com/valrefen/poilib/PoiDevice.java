package com.valrefen.poilib;

import com.valrefen.poilib.properties.PoiDeviceFeatures;
import com.valrefen.poilib.properties.PoiDeviceProperties;

/**
 * A connected payment device, which makes the driver that talks to it.
 */
public interface PoiDevice {
    PoiDeviceProperties getProperties();

    PoiDeviceFeatures getFeatures();

    PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError;
}
