package com.valrefen.poilib.host;

import com.valrefen.poilib.InteracData;

/**
 * Builds the blocks a host's MAC is calculated over.
 */
public abstract class MacCalculator {
    public abstract byte[] getKeyLoadResponseMacBlock(InteracData data);

    public abstract byte[] getTransactionRequestMacBlock(InteracData data);

    public abstract byte[] getTransactionResponseMacBlock(InteracData data);
}
