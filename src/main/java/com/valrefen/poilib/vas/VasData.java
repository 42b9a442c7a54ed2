/*
 * Immutable holder for a merchant id, the pass data and its VasType; the key card subclass passes
 * null for both id and type.
 */
package com.valrefen.poilib.vas;

/**
 * Value added service (loyalty pass) data read from a wallet.
 */
public class VasData {
    private final String merchantId;
    private final String data;
    private final VasType type;

    public VasData(final String merchantId, final String data, final VasType type) {
        this.merchantId = merchantId;
        this.data = data;
        this.type = type;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getData() {
        return data;
    }

    public VasType getType() {
        return type;
    }
}
