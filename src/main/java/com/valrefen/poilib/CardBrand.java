package com.valrefen.poilib;

/**
 * Card brands, named as the BIN map's issuer names in upper case.
 */
public enum CardBrand {
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    UNKNOWN
}
