/*
 * The transports through which a payment device can be connected to the POS.
 */
package com.valrefen.poilib.properties;

public enum PoiDeviceConnectionType {
    UNKNOWN,
    USB,
    BLUETOOTH,
    AUDIO_JACK,
    IP,
    ALWAYS_CONNECTED
}
