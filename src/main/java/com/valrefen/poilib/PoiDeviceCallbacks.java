package com.valrefen.poilib;

public interface PoiDeviceCallbacks {
    void onLaneOpened(PoiDevice device);

    void onLaneClosed(PoiDevice device);
}
