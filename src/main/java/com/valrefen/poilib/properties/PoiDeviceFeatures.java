package com.valrefen.poilib.properties;

/**
 * What a payment device supports; a device's features override the answers that differ.
 */
public abstract class PoiDeviceFeatures {
    public boolean getSupportsCashback() {
        return false;
    }

    public boolean getSupportsLineItems() {
        return false;
    }

    public boolean getSupportsManualEntry() {
        return false;
    }

    public boolean getSupportsUTF() {
        return false;
    }
}
