package com.valrefen.upp.card;

/**
 * The two bytes that lead a card read answer: how the read ended and where the data came from.
 */
public class CardReadMetadata {
    private final CardSourceByte cardSourceByte;
    private final ReadExitTypeByte readExitTypeByte;

    public CardReadMetadata(final CardSourceByte cardSourceByte, final ReadExitTypeByte readExitTypeByte) {
        this.cardSourceByte = cardSourceByte;
        this.readExitTypeByte = readExitTypeByte;
    }

    public CardSourceByte getCardSourceByte() {
        return cardSourceByte;
    }

    public ReadExitTypeByte getReadExitTypeByte() {
        return readExitTypeByte;
    }

    public boolean isManualEntry() {
        return cardSourceByte == CardSourceByte.MANUAL_ENTRY;
    }
}
