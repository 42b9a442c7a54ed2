package com.valrefen.upp.card;

import java.util.Set;

/**
 * The card readers of a UPP device, each with the letter that enables it in a card read request.
 */
public enum UppCardReaders {
    MSR('M'),
    EMV('S'),
    CLESS('C');

    private final char code;

    UppCardReaders(final char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    /**
     * The letters of the given readers in declaration order, e.g. "MSC" for all three; null for a
     * null set.
     */
    public static String buildReadersString(final Set<UppCardReaders> readers) {
        if (readers == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        for (final UppCardReaders reader : values()) {
            if (readers.contains(reader)) {
                builder.append(reader.code);
            }
        }
        return builder.toString();
    }
}
