package com.valrefen.poilib.host;

import com.valrefen.poilib.InteracData;

/**
 * Builds the blocks a host's MAC is calculated over.
 */
public interface MacCalculator {
    byte[] getKeyLoadResponseMacBlock(InteracData data);

    byte[] getTransactionRequestMacBlock(InteracData data);

    byte[] getTransactionResponseMacBlock(InteracData data);
}
