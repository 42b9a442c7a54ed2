/*
 * Maps the leading status character of a variable answer to a constant.
 */
package com.valrefen.upp.variable;

/**
 * The status character that leads a VARIABLE_READ or VARIABLE_WRITE answer.
 */
public enum VariableMessageStatus {
    SUCCESS('2'),
    ERROR('3'),
    INSUFFICIENT_MEMORY('4'),
    INVALID_ID('5'),
    UNKNOWN('?');

    private final char value;

    VariableMessageStatus(final char value) {
        this.value = value;
    }

    /**
     * A linear search over the constants; any character without a match, '?' included, yields
     * UNKNOWN.
     */
    public static VariableMessageStatus get(final char value) {
        for (final VariableMessageStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
