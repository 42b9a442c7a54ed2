package com.valrefen.poilib.vas;

/**
 * Data read from a contactless key card rather than a wallet pass.
 */
public class KeyCardVasData extends VasData {
    private final KeyCardType keyCardType;

    public KeyCardVasData(final String data, final KeyCardType keyCardType) {
        super(null, data, null);
        this.keyCardType = keyCardType;
    }

    public KeyCardType getKeyCardType() {
        return keyCardType;
    }
}
