/*
 * Maps the status character of a PIN entry answer to a constant.
 */
package com.valrefen.upp.card;

/**
 * The status byte of a PIN_ENTRY answer.
 */
public enum UppPinReadStatus {
    PIN_ENTERED('0'),
    CANCELLED_OR_INVALID_FORM('1'),
    BYPASSED('2'),
    TIMEOUT('3'),
    ENCRYPTION_ERROR('4'),
    UNKNOWN('?');

    private final int value;

    UppPinReadStatus(final char value) {
        this.value = value;
    }

    /**
     * Compares character codes: getStatus('2'), which is 50, gives BYPASSED, while getStatus(2)
     * gives UNKNOWN.
     */
    public static UppPinReadStatus getStatus(final int value) {
        for (final UppPinReadStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
