// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

public class Currency {
    private final String alphaCode;
    private final int fraction;
    private final int numericalCode;

    public Currency(String alphaCode, int fraction, int numericalCode) {
        this.alphaCode = alphaCode;
        this.fraction = fraction;
        this.numericalCode = numericalCode;
    }

    public String getAlphaCode() { return alphaCode; }
    public int getFraction() { return fraction; }
    public int getNumericalCode() { return numericalCode; }
}
