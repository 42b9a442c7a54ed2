/*
 * Holds the ccAuthReply element of a Freeway response, read as plain strings except reasonCode;
 * any element the reply omits stays null.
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
 * The authorisation reply of a response.
 */
@Root(name = "ccAuthReply", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class AuthResponseData {
    /**
     * Kept as the text the gateway sent, not parsed into a number.
     */
    @Element(required = false)
    private String amount;

    @Element(required = false)
    private String processorResponseCode;

    @Element(required = false)
    private String processorResponseMessage;

    @Element(required = false)
    private String processorTransactionId;

    /**
     * An Integer, so a missing element gives null rather than zero.
     */
    @Element(required = false)
    private Integer reasonCode;

    @Element(required = false)
    private String requestDateTime;

    @Element(required = false)
    private String authorizationCode;

    @Element(required = false)
    private String chipData;

    /**
     * A String like amount, and null unless the reply includes it.
     */
    @Element(required = false)
    private String partialAmount;

    @Element(required = false)
    private String accountBalance;
}
