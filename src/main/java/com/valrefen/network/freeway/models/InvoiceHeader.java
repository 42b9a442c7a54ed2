/*
 * Wraps the invoice number of a request in an invoiceHeader element. The number is text, so
 * leading zeros are kept, and a null number leaves the element out.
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
 * The invoice header of a request.
 */
@Root(name = "invoiceHeader", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class InvoiceHeader {
    @Element(required = false)
    private String invoiceNumber;
}
