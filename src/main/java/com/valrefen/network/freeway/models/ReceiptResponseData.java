/*
 * Reads the receiptData of a reply into a list of message texts, one per receiptMessage child.
 */
package com.valrefen.network.freeway.models;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Lines the gateway asks to be printed on the receipt.
 */
@Root(name = "receiptData", strict = false)
@Getter
@Accessors(fluent = true)
public final class ReceiptResponseData {
    /**
     * Inline means the receiptMessage elements sit directly in receiptData with no wrapper
     * element; the list may be null when none arrive.
     */
    @ElementList(inline = true, entry = "receiptMessage", required = false)
    private List<ReceiptMessage> receiptMessages;

    @Root(name = "receiptMessage", strict = false)
    @Getter
    @Accessors(fluent = true)
    public static final class ReceiptMessage {
        @Text(required = false)
        private String text;
    }
}
