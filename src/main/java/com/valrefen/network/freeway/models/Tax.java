package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One tax line of the purchase totals.
 */
@Root(name = "tax", strict = false)
public class Tax {
    @Element(required = false)
    private String type;

    @Element(required = false)
    private BigDecimal amount;
}
