package com.valrefen.poilib;

/**
 * The card details a POS may see before a payment goes on.
 */
public interface BasicCardData {
    String cardHolderName();

    String maskedTrack1();

    String maskedTrack2();

    String expiryDate();

    String entryMode();

    PoiCardType cardType();
}
