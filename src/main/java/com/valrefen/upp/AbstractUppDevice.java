/*
 * Keeps capability flags that the lane-opening code sets through the update methods, and reports
 * them through one PoiDeviceFeatures object whose overrides read the fields at each call instead
 * of copying them. A caller that got the features once therefore sees later updates. Every flag
 * starts false until its update method is called.
 */
package com.valrefen.upp;

import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.properties.PoiDeviceFeatures;

/**
 * A UPP device on some connection. What it supports is learned while the lane opens, and the
 * device's features report it from then on.
 */
public abstract class AbstractUppDevice implements PoiDevice {
    /**
     * Volatile, because the flags are written by one thread and may be read from another through
     * the features object.
     */
    private volatile boolean supportsVasReads;
    private volatile boolean supportsLineItems;
    private volatile boolean supportsUtf8Encoding;
    private volatile boolean supportsSignatureCapture;
    private volatile boolean supportsPosAidSelection;
    private volatile boolean supportsBarcodeScanning;

    /**
     * Returned by getFeatures, so the same instance reflects every later update.
     */
    private final PoiDeviceFeatures features = new PoiDeviceFeatures() {
        @Override
        public boolean supportsVasReads() {
            return supportsVasReads;
        }

        @Override
        public boolean supportsLineItems() {
            return supportsLineItems;
        }

        @Override
        public boolean supportsUTF8Encoding() {
            return supportsUtf8Encoding;
        }

        // Manual entry and cashback are reported as supported whatever the update methods set.
        @Override
        public boolean supportsManualEntry() {
            return true;
        }

        @Override
        public boolean supportsCashback() {
            return true;
        }
    };

    @Override
    public PoiDeviceFeatures getFeatures() {
        return features;
    }

    public void updateSupportsVasReads(final boolean supportsVasReads) {
        this.supportsVasReads = supportsVasReads;
    }

    public void updateSupportsLineItems(final boolean supportsLineItems) {
        this.supportsLineItems = supportsLineItems;
    }

    public void updateSupportsUTF8Encoding(final boolean supportsUtf8Encoding) {
        this.supportsUtf8Encoding = supportsUtf8Encoding;
    }

    public void updateSupportsSignatureCapture(final boolean supportsSignatureCapture) {
        this.supportsSignatureCapture = supportsSignatureCapture;
    }

    public void updateSupportsPosAidSelection(final boolean supportsPosAidSelection) {
        this.supportsPosAidSelection = supportsPosAidSelection;
    }

    public void updateSupportsBarcodeScanning(final boolean supportsBarcodeScanning) {
        this.supportsBarcodeScanning = supportsBarcodeScanning;
    }
}
