package com.valrefen.poilib.bluetooth;

/**
 * Finds and connects a driver's Bluetooth devices.
 */
public interface BluetoothDeviceHelper<T> {
    BluetoothDeviceConnectionStatus connectDevice(T device);

    void getAvailableDevices(BluetoothEventCallbacks<T> callbacks);

    void cancel();
}
