package com.valrefen.poilib;

/**
 * A driver that builds its own display requests.
 */
public interface PoiDeviceDisplayCallbacks {
    DisplayRequest<?> generateDisplayRequest(PoiDeviceInternalDisplayData data);
}
