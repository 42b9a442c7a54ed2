/*
 * Turns the first data byte of a CARD_STATUS message into a CardStatus, read once in the
 * constructor and fixed afterwards.
 */
package com.valrefen.upp.card;

import com.valrefen.upp.UppMessage;

/**
 * A CARD_STATUS message: its first byte tells whether a card sits in the chip reader.
 */
public class CardStatusResponse {
    public enum CardStatus {
        REMOVED('0'),
        INSERTED('1'),
        UNKNOWN_PROBLEM('2');

        /**
         * Holds the character's code, e.g. '1' is 49, so get can compare it directly with the int
         * from getFirstByte.
         */
        private final int value;

        CardStatus(final char value) {
            this.value = value;
        }

        static CardStatus get(final int value) {
            for (final CardStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            // Any other byte ends here, including -1 for a message with no data.
            return UNKNOWN_PROBLEM;
        }
    }

    private final CardStatus status;

    public CardStatusResponse(final UppMessage message) {
        this.status = CardStatus.get(message.getFirstByte());
    }

    public CardStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Card status: " + status.name();
    }
}
