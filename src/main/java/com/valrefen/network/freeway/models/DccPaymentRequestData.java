/*
 * Carries the DCC payment choice as optional dccPayment elements. The enabled field is a
 * YesNoParam, which YesNoParamConverter writes as Y or N.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The currency the cardholder chose for a DCC payment, with the offered rate.
 */
@Root(name = "dccPayment", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class DccPaymentRequestData {
    @Element(required = false)
    private YesNoParam enabled;

    /**
     * The rate and the foreign amount are BigDecimal, so their decimal digits are kept exactly
     * rather than rounded as a double would be.
     */
    @Element(required = false)
    private java.math.BigDecimal exchangeRate;

    @Element(required = false)
    private java.math.BigDecimal foreignAmount;

    @Element(required = false)
    private String hostData;

    @Element(required = false)
    private String foreignCurrency;
}
