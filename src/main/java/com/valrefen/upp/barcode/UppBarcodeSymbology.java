package com.valrefen.upp.barcode;

import com.valrefen.poilib.barcode.BarcodeSymbology;

/**
 * The two-digit symbology numbers the device reports with barcode data.
 */
public enum UppBarcodeSymbology {
    UPC_A(1, BarcodeSymbology.UPC_A),
    UPC_E(2, BarcodeSymbology.UPC_E),
    EAN_8(3, BarcodeSymbology.EAN_8),
    EAN_13(4, BarcodeSymbology.EAN_13),
    CODE_39(5, BarcodeSymbology.CODE_39),
    CODE_128(6, BarcodeSymbology.CODE_128),
    PDF417(7, BarcodeSymbology.PDF417),
    QR_CODE(8, BarcodeSymbology.QR_CODE),
    DATA_MATRIX(9, BarcodeSymbology.DATA_MATRIX);

    private final int value;
    private final BarcodeSymbology symbology;

    UppBarcodeSymbology(final int value, final BarcodeSymbology symbology) {
        this.value = value;
        this.symbology = symbology;
    }

    /**
     * The symbology for a device number; UNKNOWN for any number not listed.
     */
    public static BarcodeSymbology getValue(final int value) {
        for (final UppBarcodeSymbology symbology : values()) {
            if (symbology.value == value) {
                return symbology.symbology;
            }
        }
        return BarcodeSymbology.UNKNOWN;
    }
}
