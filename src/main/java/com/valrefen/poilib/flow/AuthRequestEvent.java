package com.valrefen.poilib.flow;

import com.valrefen.poilib.PaymentData;

/**
 * The device asks the POS to authorize the payment with the host.
 */
public class AuthRequestEvent extends PoiEvent {
    private final PaymentData data;

    public AuthRequestEvent(final PaymentData data) {
        super(PoiEventType.AUTHORIZE);
        this.data = data;
    }

    public PaymentData getData() {
        return data;
    }
}
