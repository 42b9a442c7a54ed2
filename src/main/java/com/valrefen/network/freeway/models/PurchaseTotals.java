/*
 * Groups the money totals of a purchase, optional tax details and the currency, read from or
 * written as a purchaseTotals XML element in which every child is optional. Lombok adds fluent
 * getters, a builder and a thirteen-parameter constructor whose arguments follow the field
 * declaration order, from taxDetail to tipAmount. The no-argument constructor leaves every field
 * null.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "purchaseTotals", strict = false)
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@Builder
public final class PurchaseTotals {

    @ElementList(name = "taxDetail", required = false)
    private List<Tax> taxDetail;

    @Element(name = "currency", required = false)
    private Currency currency;

    @Element(name = "discountTotal", required = false)
    private BigDecimal discountTotal;

    @Element(name = "dutyTotal", required = false)
    private BigDecimal dutyTotal;

    @Element(name = "freightTotal", required = false)
    private BigDecimal freightTotal;

    @Element(name = "taxTotal", required = false)
    private BigDecimal taxTotal;

    @Element(name = "debitSurcharge", required = false)
    private BigDecimal debitSurcharge;

    @Element(name = "invoiceTotal", required = false)
    private BigDecimal invoiceTotal;

    @Element(name = "overtender", required = false)
    private BigDecimal overtender;

    @Element(name = "eidAmount", required = false)
    private BigDecimal eidAmount;

    /**
     * Unlike the fields above, this one and the two after it are public and not final, so callers
     * may also assign them directly after construction.
     */
    @Element(name = "chargeAmount", required = false)
    public BigDecimal chargeAmount;

    @Element(name = "cashBackAmount", required = false)
    public BigDecimal cashBackAmount;

    @Element(name = "tipAmount", required = false)
    public BigDecimal tipAmount;

    public PurchaseTotals() {}
}
