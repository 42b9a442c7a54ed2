/*
 * Receives the devices of type T that getAvailableDevices finds, as a list.
 */
package com.valrefen.poilib.bluetooth;

import java.util.List;

public interface BluetoothEventCallbacks<T> {
    void onDevicesAvailable(List<T> devices);
}
