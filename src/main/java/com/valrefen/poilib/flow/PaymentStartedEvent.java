package com.valrefen.poilib.flow;

import com.valrefen.poilib.BasicCardData;

/**
 * The card has been read; the POS may look at it and modify the payment.
 */
public class PaymentStartedEvent extends PoiEvent {
    private final BasicCardData basicCardData;

    public PaymentStartedEvent(final BasicCardData basicCardData) {
        super(PoiEventType.PAYMENT_START);
        this.basicCardData = basicCardData;
    }

    public BasicCardData getBasicCardData() {
        return basicCardData;
    }
}
