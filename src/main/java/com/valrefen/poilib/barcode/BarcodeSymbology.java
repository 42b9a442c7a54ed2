/*
 * The barcode formats a BarcodeData can name, plus UNKNOWN.
 */
package com.valrefen.poilib.barcode;

public enum BarcodeSymbology {
    UNKNOWN,
    UPC_A,
    UPC_E,
    EAN_8,
    EAN_13,
    CODE_39,
    CODE_128,
    INTERLEAVED_2_OF_5,
    PDF417,
    QR_CODE,
    DATA_MATRIX
}
