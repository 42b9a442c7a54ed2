package com.valrefen.poilib.usb;

import com.valrefen.poilib.PoiDevice;

public interface UsbEventCallbacks {
    void onDeviceConnected(PoiDevice device);

    void onDeviceFailure(String deviceName, String reason);

    /**
     * A device was attached or permission for it was granted: time to look for devices again.
     */
    void onDeviceReady();
}
