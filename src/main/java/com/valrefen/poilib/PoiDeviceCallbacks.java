package com.valrefen.poilib;

/**
 * What a driver reports about its device's lane.
 */
public interface PoiDeviceCallbacks {
    void onLaneOpened(PoiDevice device);

    void onLaneClosed(PoiDevice device);

    void deviceRemoved(PoiDevice device);
}
