package com.valrefen.poilib.properties;

/**
 * What a payment device supports; none of it unless a device's features say so.
 */
public abstract class PoiDeviceFeatures {
    public boolean supportsCashback() {
        return false;
    }

    public boolean supportsLineItems() {
        return false;
    }

    public boolean supportsManualEntry() {
        return false;
    }

    public boolean supportsPrinting() {
        return false;
    }

    public boolean supportsKioskMode() {
        return false;
    }

    public boolean supportsUTF8Encoding() {
        return false;
    }

    public boolean supportsVasReads() {
        return false;
    }
}
