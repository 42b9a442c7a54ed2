package com.valrefen.poilib.dcc;

/**
 * Tells whether a card's BIN may be offered currency conversion.
 */
public interface DccBinChecker {
    boolean isBinInclusive(String bin);

    boolean isBinInclusive(int bin);

    boolean isBinExclusive(String bin);

    boolean isBinExclusive(int bin);

    String getDccRateProcessor();

    String getProcessor();

    String getMarket();
}
