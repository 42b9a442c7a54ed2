// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

public class CardData {
    private final String cardNumberPrintable;
    private final String brandName;

    CardData(String cardNumberPrintable, String brandName) {
        this.cardNumberPrintable = cardNumberPrintable;
        this.brandName = brandName;
    }

    public String getCardNumberPrintable() { return cardNumberPrintable; }
    public String getBrandName() { return brandName; }
}
