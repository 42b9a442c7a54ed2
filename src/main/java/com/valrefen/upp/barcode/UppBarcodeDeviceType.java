package com.valrefen.upp.barcode;

/**
 * The barcode reader a device has, as its configuration numbers it.
 */
public enum UppBarcodeDeviceType {
    NONE(0),
    RBA_LASER_SCANNER(1),
    UPP_CAMERA_SCANNER(2);

    private final int value;

    UppBarcodeDeviceType(final int value) {
        this.value = value;
    }

    /**
     * Any number not listed is NONE.
     */
    public static UppBarcodeDeviceType get(final int value) {
        for (final UppBarcodeDeviceType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NONE;
    }
}
