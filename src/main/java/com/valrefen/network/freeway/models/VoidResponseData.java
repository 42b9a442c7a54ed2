/*
 * Holds the fields of a void reply as an immutable value. Simple XML fills it from a voidReply
 * element, and code can also build one through the Lombok builder. Each element is optional, so an
 * absent one leaves its field null, and because the root is not strict, elements not listed here
 * are skipped.
 */
package com.valrefen.network.freeway.models;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Fluent accessors mean reads look like amount() rather than getAmount(); equals and hashCode
 * compare all eight fields.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@Builder
@Root(name = "voidReply", strict = false)
public class VoidResponseData {
    @Element(required = false)
    final String prevRequestID;

    @Element(required = false)
    final String amount;

    @Element(required = false)
    final String processorResponseCode;

    @Element(required = false)
    final String processorResponseMessage;

    @Element(required = false)
    final String processorTransactionId;

    /**
     * Boxed, so a missing element gives null rather than zero.
     */
    @Element(required = false)
    final Integer reasonCode;

    @Element(required = false)
    final Integer reconciliationId;

    @Element(required = false)
    final String requestDateTime;

    /**
     * Passes null for all eight fields, giving a value with nothing set.
     */
    @SuppressWarnings("unused")
    private VoidResponseData() {
        this(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Simple XML matches each parameter to an element by the name in its annotation, which is how
     * the final fields get set; each name must stay equal to its field's name.
     */
    private VoidResponseData(@Element(name = "prevRequestID") String prevRequestID,
            @Element(name = "amount") String amount,
            @Element(name = "processorResponseCode") String processorResponseCode,
            @Element(name = "processorResponseMessage") String processorResponseMessage,
            @Element(name = "processorTransactionId") String processorTransactionId,
            @Element(name = "reasonCode") Integer reasonCode,
            @Element(name = "reconciliationId") Integer reconciliationId,
            @Element(name = "requestDateTime") String requestDateTime) {
        this.prevRequestID = prevRequestID;
        this.amount = amount;
        this.processorResponseCode = processorResponseCode;
        this.processorResponseMessage = processorResponseMessage;
        this.processorTransactionId = processorTransactionId;
        this.reasonCode = reasonCode;
        this.reconciliationId = reconciliationId;
        this.requestDateTime = requestDateTime;
    }
}
