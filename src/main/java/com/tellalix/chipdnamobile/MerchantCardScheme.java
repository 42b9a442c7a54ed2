package com.tellalix.chipdnamobile;

/**
 * A card scheme a merchant account takes, with the BIN prefixes it claims.
 */
class MerchantCardScheme {
    private final CardSchemeID schemeId;
    private final String[] bins;

    MerchantCardScheme(CardSchemeID schemeId, String[] bins) {
        this.schemeId = schemeId;
        this.bins = bins;
    }

    CardSchemeID getSchemeId() { return schemeId; }

    boolean matchesBin(String bin) {
        for (String prefix : bins) {
            if (!prefix.isEmpty() && bin.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
