/*
 * Reports a connected PoiDevice, or a failed device by name and reason.
 */
package com.valrefen.poilib.bluetooth;

import com.valrefen.poilib.PoiDevice;

public interface BluetoothDeviceCallbacks {
    void onDeviceConnected(PoiDevice device);

    void onDeviceFailure(String deviceName, String reason);
}
