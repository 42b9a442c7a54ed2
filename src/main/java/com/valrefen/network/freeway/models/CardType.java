/*
 * Card types of a request. CardTypeConverter writes each one as its lower-case name, so GIFT_CARD
 * becomes gift_card, and reads it back ignoring case.
 */
package com.valrefen.network.freeway.models;

/**
 * The card type sent to Freeway.
 */
public enum CardType {
    CREDIT,
    DEBIT,
    GIFT_CARD,
    EBT_CASH,
    EBT_FOOD,
    FREEDOM_QR,
    TOKEN;

    public static class CardTypeConverter extends XmlEnumConverter<CardType> {
        public CardTypeConverter() {
            super(CardType.class);
        }

        @Override
        String toValue(CardType value) {
            return value.name().toLowerCase(java.util.Locale.US);
        }
    }
}
