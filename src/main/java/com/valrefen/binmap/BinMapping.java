package com.valrefen.binmap;

/**
 * One line of a BIN map: the card number prefix, the card type and the issuer name.
 */
public class BinMapping {
    private final String prefix;
    private final String cardType;
    private final String issuerName;

    public BinMapping(final String prefix, final String cardType, final String issuerName) {
        this.prefix = prefix;
        this.cardType = cardType;
        this.issuerName = issuerName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIssuerName() {
        return issuerName;
    }
}
