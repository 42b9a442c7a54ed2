// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.Recipient;

public class Receipt {
    private final Recipient recipient;
    private final String value;

    Receipt(Recipient recipient, String value) {
        this.recipient = recipient;
        this.value = value;
    }

    public Recipient getRecipient() { return recipient; }
    public String getValue() { return value; }
}
