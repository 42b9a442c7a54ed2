/*
 * Mutable holder of card-read options, filled in by setters before a read; each field stays null
 * until it is set.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.vas.VasMerchant;

import java.util.List;

/**
 * Options of a card read: a reader to force, a prompt, and the wallet passes to ask for.
 */
public class CardReadOptions {

    public enum ForcedReaderMode {
        SWIPE,
        MANUAL_ENTRY,
        RFID
    }

    private ForcedReaderMode forcedReader;
    private String prompt;
    private List<VasMerchant> vasMerchants;

    public ForcedReaderMode getForcedReader() {
        return forcedReader;
    }

    public void setForcedReader(final ForcedReaderMode forcedReader) {
        this.forcedReader = forcedReader;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(final String prompt) {
        this.prompt = prompt;
    }

    public List<VasMerchant> getVasMerchants() {
        return vasMerchants;
    }

    public void setVasMerchants(final List<VasMerchant> vasMerchants) {
        this.vasMerchants = vasMerchants;
    }

    /**
     * Wallet passes are asked for only with at least one merchant: a null list and an empty list
     * both give false, so callers need not check for null themselves.
     */
    public boolean isVasEnabled() {
        return vasMerchants != null && !vasMerchants.isEmpty();
    }
}
