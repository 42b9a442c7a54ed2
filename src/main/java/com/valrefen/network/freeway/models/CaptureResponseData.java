/*
 * Holds the fields of a ccCaptureReply element read from a Freeway reply. Because strict is false,
 * Simple XML skips reply elements that are not mapped here, and every field stays null when its
 * element is absent.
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
 * The capture reply of a response.
 */
@Root(name = "ccCaptureReply", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class CaptureResponseData {
    @Element(required = false)
    private String amount;

    @Element(required = false)
    private String processorResponseCode;

    @Element(required = false)
    private String processorResponseMessage;

    @Element(required = false)
    private String processorTransactionId;

    /**
     * Parsed as an Integer, unlike the text fields around it.
     */
    @Element(required = false)
    private Integer reasonCode;

    @Element(required = false)
    private String requestDateTime;
}
