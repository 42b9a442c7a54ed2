package com.valrefen.binmap;

import java.util.List;

/**
 * Card number prefixes and what they stand for.
 */
public class BinMap {
    private final List<BinMapping> mappings;

    public BinMap(final List<BinMapping> mappings) {
        this.mappings = mappings;
    }

    public List<BinMapping> getMappings() {
        return mappings;
    }

    /**
     * @return the mapping with the longest prefix that the card number starts with, or null
     */
    public BinMapping lookupMappingByPrefix(final String cardNumber) {
        if (cardNumber == null) {
            return null;
        }
        BinMapping best = null;
        for (BinMapping mapping : mappings) {
            if (cardNumber.startsWith(mapping.getPrefix())
                    && (best == null || mapping.getPrefix().length() > best.getPrefix().length())) {
                best = mapping;
            }
        }
        return best;
    }
}
