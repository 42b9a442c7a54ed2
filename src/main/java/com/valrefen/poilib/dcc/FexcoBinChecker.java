/*
 * Answers BIN membership queries against a BitSet in which each set bit index is one loaded BIN,
 * as built by FexcoBinFileParser. It also reports the processor and market names it was given,
 * beside the fixed DCC rate processor name.
 */
package com.valrefen.poilib.dcc;

import java.util.BitSet;

/**
 * Validates BINs for Fexco DCC rates
 */
public final class FexcoBinChecker implements DccBinChecker{
    private static final String DCC_PROCESSOR_NAME = "FEXCO";
    private static final int MINIMUM_BIN = 100_000;

    private final String processor;
    private final String market;
    private final BitSet values;

    FexcoBinChecker(final String processor, final String market, final BitSet values) {
        this.processor = processor;
        this.market = market;
        this.values = values;
    }

    public boolean isBinInclusive(final String bin){
        // Integer.parseInt throws NumberFormatException on non-numeric text. Leading zeros are
        // dropped, so "012345" becomes 12345, which is then below the minimum.
        return isBinInclusive(Integer.parseInt(bin));
    }

    public boolean isBinInclusive(final int bin){
        if(bin > values.size() || bin < MINIMUM_BIN){
            return false;
        } else {
            return values.get(bin);
        }
    }

    public boolean isBinExclusive(final String bin){
        return isBinExclusive(Integer.parseInt(bin));
    }

    public boolean isBinExclusive(final int bin){
        if(bin > values.size() || bin < MINIMUM_BIN){
            return false;
        } else {
            // Out-of-range BINs are false here as well, so this is not simply the negation of
            // isBinInclusive: 99999 is neither inclusive nor exclusive.
            return !values.get(bin);
        }
    }

    public String getDccRateProcessor(){
        return DCC_PROCESSOR_NAME;
    }

    public String getProcessor() {
        return processor;
    }

    public String getMarket() {
        return market;
    }

    /**
     * Gets the number of BINs loaded by this checker
     * @return The number of BINs
     */
    int numberOfBins(){
        return values.cardinality();
    }
}
