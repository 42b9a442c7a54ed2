/*
 * Card data encryption modes, with NONE for card data that is not encrypted.
 */
package com.valrefen.poilib;

public enum CardEncryptionMode {
    NONE,
    TDES,
    ONGUARD
}
