/*
 * Lists the key card kinds, UNKNOWN plus five MIFARE variants.
 */
package com.valrefen.poilib.vas;

public enum KeyCardType {
    UNKNOWN,
    MIFARE_ULTRALIGHT,
    MIFARE_CLASSIC_1K,
    MIFARE_MINI,
    MIFARE_CLASSIC_4K,
    MIFARE_DESFIRE
}
