/*
 * The outcomes a BluetoothDeviceHelper's connectDevice returns for a device.
 */
package com.valrefen.poilib.bluetooth;

public enum BluetoothDeviceConnectionStatus {
    CONNECTED,
    ATTEMPTED,
    INVALID,
    FAILED
}
