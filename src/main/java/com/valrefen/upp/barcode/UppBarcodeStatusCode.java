package com.valrefen.upp.barcode;

/**
 * The status character that leads the barcode data of a BARCODE_GET data-read event.
 */
public enum UppBarcodeStatusCode {
    NO_ERROR_ENCRYPTED('0'),
    NO_ERROR_UNENCRYPTED('1'),
    READ_ERROR('2'),
    ENCRYPTION_ERROR('3'),
    UNKNOWN('?');

    private final char value;

    UppBarcodeStatusCode(final char value) {
        this.value = value;
    }

    public static UppBarcodeStatusCode get(final byte value) {
        for (final UppBarcodeStatusCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
