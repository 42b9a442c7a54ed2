package com.valrefen.upp.card;

/**
 * The first byte of a card read answer: how the read ended.
 */
public enum ReadExitTypeByte {
    GOOD_READ('0'),
    BAD_READ('1'),
    CANCELLED('2'),
    BUTTON_PRESSED('3'),
    CARD_INVALID('4'),
    BAD_AID('5'),
    APPLICATION_BLOCKED('6'),
    INTERFACE_SWITCH_REQUESTED('7'),
    TIMEOUT('8');

    private final byte value;

    ReadExitTypeByte(final char value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * The exit type of a byte, or null for a byte that names none.
     */
    public static ReadExitTypeByte get(final byte value) {
        for (final ReadExitTypeByte type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * The card may be presented again.
     */
    public boolean isRecoverableBadRead() {
        return this == BAD_READ || this == APPLICATION_BLOCKED;
    }

    /**
     * The read cannot go on with this card.
     */
    public boolean isUnrecoverableBadRead() {
        return this == CARD_INVALID || this == BAD_AID || this == TIMEOUT;
    }
}
