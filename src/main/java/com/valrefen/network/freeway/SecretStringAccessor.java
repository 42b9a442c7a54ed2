/*
 * The public getters hand the raw value of four NetworkData key fields to code outside this
 * package, where getRaw cannot be reached; each getter needs a non-null networkData.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.NetworkData;

/**
 * Hands the raw keys of a reply's network data to the device that loads them.
 */
public final class SecretStringAccessor {
    private SecretStringAccessor() {
    }

    /**
     * Returns null for an absent secret instead of throwing.
     */
    static String raw(SecretString secret) {
        return secret == null ? null : secret.getRaw();
    }

    public static String networkDataMacKey(NetworkData networkData) {
        return raw(networkData.macKey());
    }

    public static String networkDataPinKey(NetworkData networkData) {
        return raw(networkData.pinKey());
    }

    public static String networkDataFieldKey(NetworkData networkData) {
        return raw(networkData.fieldKey());
    }

    public static String networkDataHostControlData(NetworkData networkData) {
        return raw(networkData.hostControlData());
    }
}
