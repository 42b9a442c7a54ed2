/*
 * Carries the reply to a DCC rate lookup, read from a dccReply XML element in which every child
 * element is optional, so any element missing from the reply stays null. Instances are immutable.
 * Lombok adds fluent getters named after the fields, equals and hashCode over all thirteen fields,
 * and a builder. getReasonCodeMessage turns the numeric reasonCode into readable text for the
 * known codes.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "dccReply", strict = false)
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@Builder
public final class DccRateResponseData {

    @Element(name = "processorResponseCode", required = false)
    final String processorResponseCode;

    @Element(name = "supported", required = false)
    final YesNoParam supported;

    @Element(name = "margin", required = false)
    final String margin;

    /**
     * Boxed so that a reply without this element can be told apart from a code of zero, and
     * getReasonCodeMessage relies on that null.
     */
    @Element(name = "reasonCode", required = false)
    final Integer reasonCode;

    /**
     * The generated equals compares BigDecimal values with BigDecimal.equals, which also compares
     * scale. So a rate of 1.0 in one reply and 1.00 in another makes the two replies unequal, and
     * the same holds for rateTimeStamp and foreignAmount.
     */
    @Element(name = "rate", required = false)
    final BigDecimal rate;

    @Element(name = "rateTimeStamp", required = false)
    final BigDecimal rateTimeStamp;

    @Element(name = "foreignAmount", required = false)
    final BigDecimal foreignAmount;

    @Element(name = "foreignCurrency", required = false)
    final String foreignCurrency;

    @Element(name = "foreignCurrencyAlpha", required = false)
    final String foreignCurrencyAlpha;

    @Element(name = "foreignCurrencyScale", required = false)
    final String foreignCurrencyScale;

    @Element(name = "hostData", required = false)
    final String hostData;

    @Element(name = "rateSource", required = false)
    final String rateSource;

    @Element(name = "rateLifetime", required = false)
    final String rateLifetime;

    /**
     * Leaves all thirteen fields null.
     */
    @SuppressWarnings("unused")
    private DccRateResponseData() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    private DccRateResponseData(
            @Element(name = "processorResponseCode") String processorResponseCode,
            @Element(name = "supported") YesNoParam supported,
            @Element(name = "margin") String margin,
            @Element(name = "reasonCode") Integer reasonCode,
            @Element(name = "rate") BigDecimal rate,
            @Element(name = "rateTimeStamp") BigDecimal rateTimeStamp,
            @Element(name = "foreignAmount") BigDecimal foreignAmount,
            @Element(name = "foreignCurrency") String foreignCurrency,
            @Element(name = "foreignCurrencyAlpha") String foreignCurrencyAlpha,
            @Element(name = "foreignCurrencyScale") String foreignCurrencyScale,
            @Element(name = "hostData") String hostData,
            @Element(name = "rateSource") String rateSource,
            @Element(name = "rateLifetime") String rateLifetime) {
        this.processorResponseCode = processorResponseCode;
        this.supported = supported;
        this.margin = margin;
        this.reasonCode = reasonCode;
        this.rate = rate;
        this.rateTimeStamp = rateTimeStamp;
        this.foreignAmount = foreignAmount;
        this.foreignCurrency = foreignCurrency;
        this.foreignCurrencyAlpha = foreignCurrencyAlpha;
        this.foreignCurrencyScale = foreignCurrencyScale;
        this.hostData = hostData;
        this.rateSource = rateSource;
        this.rateLifetime = rateLifetime;
    }

    /**
     * Maps the reasonCode to a message. For example, 702 gives "Card not eligible for DCC" and 999
     * gives "Unknown DccReply ReasonCode: 999".
     */
    public String getReasonCodeMessage() {
        // Checked first because switching on a null Integer unboxes it and would throw a
        // NullPointerException. An IllegalStateException with a clear message is thrown instead.
        if (reasonCode == null) {
            throw new IllegalStateException("Missing reasonCode!");
        }
        switch (reasonCode) {
            case 701:
                return "Card eligible for DCC";
            case 702:
                return "Card not eligible for DCC";
            case 208:
                return "Invalid Card";
            case 236:
                return "Processor Failure";
            case 703:
                return "Merchant credentials not correct - Contact ValreFen about store processor config";
        }
        // Reached for every code other than the five cases above, since each case returns.
        return "Unknown DccReply ReasonCode: " + reasonCode;
    }
}
