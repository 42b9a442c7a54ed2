/*
 * Describes one sold item as an item element. Prices, tax and quantity are BigDecimal so amounts
 * keep their exact decimals, and every field is optional.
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
 * One line of the sale.
 */
@Root(name = "item", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class LineItem {
    @Element(required = false)
    private String productCode;

    @Element(required = false)
    private String productName;

    @Element(required = false)
    private String productDescription;

    @Element(required = false)
    private java.math.BigDecimal unitPrice;

    @Element(required = false)
    private java.math.BigDecimal totalAmount;

    @Element(required = false)
    private java.math.BigDecimal taxAmount;

    /**
     * Because the quantity is a BigDecimal, it also allows fractional amounts such as 1.5.
     */
    @Element(required = false)
    private java.math.BigDecimal quantity;

    /**
     * YesNoParamConverter writes YES as Y and NO as N.
     */
    @Element(required = false)
    private YesNoParam taxIncludedFlag;

    @Element(required = false)
    private String saleCode;
}
