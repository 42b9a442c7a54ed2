package com.valrefen.poilib.barcode;

/**
 * A scanned barcode; encrypted data is passed on as the device sent it.
 */
public class BarcodeData {
    private final BarcodeSymbology symbology;
    private final String data;
    private final boolean encrypted;

    public BarcodeData(final BarcodeSymbology symbology, final String data, final boolean encrypted) {
        this.symbology = symbology;
        this.data = data;
        this.encrypted = encrypted;
    }

    public BarcodeSymbology getSymbology() {
        return symbology;
    }

    public String getData() {
        return data;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
