package com.valrefen.poilib.dcc;

import java.math.BigDecimal;

/**
 * The conversion rates a DCC provider offered for a payment.
 */
public interface DccRatesData {
    /**
     * @return whether the card's currency can be offered at all
     */
    boolean isSupported();

    BigDecimal getRate();

    /**
     * @return the provider's margin in percent, as text, e.g. "3.5"
     */
    String getMargin();

    BigDecimal getForeignAmount();

    /**
     * @return the ISO 4217 numeric code of the card's currency
     */
    String getForeignCurrency();

    /**
     * @return the ISO 4217 alphabetic code of the card's currency
     */
    String getForeignCurrencyAlpha();

    DccRatesPromptData getPromptData();

    /**
     * @return the DCC provider's data to send back with the payment
     */
    String getHostData();
}
