package com.valrefen.upp.card;

/**
 * The second byte of a card read answer: where the card data came from, or which button was
 * pressed.
 */
public enum CardSourceByte {
    MSR('M', "swiped"),
    SMART_CARD_OR_EMV('S', "icc"),
    QUICK_CHIP('Q', "icc"),
    EMV_CONTACTLESS('E', "contactless"),
    CONTACTLESS_READER('C', "contactless"),
    MANUAL_ENTRY('H', "keyed"),
    COUPON_CARD('K', "swiped"),
    LANGUAGE_SELECTION('L', ""),
    MSR_OR_SCR_READ_FAILED_IN_COMBO_READER('X', "swiped"),
    INVALID('?', "");

    private final byte asciiValue;
    private final String entryMode;

    CardSourceByte(final char asciiValue, final String entryMode) {
        this.asciiValue = (byte) asciiValue;
        this.entryMode = entryMode;
    }

    public byte getAsciiValue() {
        return asciiValue;
    }

    /**
     * The entry mode as payment data names it: "swiped", "icc", "contactless" or "keyed".
     */
    public String getAsEntryModeString() {
        return entryMode;
    }

    /**
     * The source of a byte; INVALID for a byte that names none.
     */
    public static CardSourceByte get(final byte value) {
        for (final CardSourceByte source : values()) {
            if (source.asciiValue == value) {
                return source;
            }
        }
        return INVALID;
    }
}
