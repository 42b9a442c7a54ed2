/*
 * Receives scanned barcodes as BarcodeData: symbology, data text and encryption flag.
 */
package com.valrefen.poilib.barcode;

public interface BarcodeEventCallback {
    void onDataReceived(BarcodeData data);
}
