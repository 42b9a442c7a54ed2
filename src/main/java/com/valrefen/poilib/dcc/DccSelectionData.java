package com.valrefen.poilib.dcc;

import com.valrefen.poilib.PaymentData;

/**
 * The card holder's answer to a currency conversion offer, with the rates offered.
 */
public class DccSelectionData {
    private final DccSelectionStatus status;
    private final DccRatesData rates;

    public DccSelectionData(final DccSelectionStatus status, final DccRatesData rates) {
        this.status = status;
        this.rates = rates;
    }

    public DccSelectionStatus getStatus() {
        return status;
    }

    public DccRatesData getRates() {
        return rates;
    }

    /**
     * @return whether the card holder answered the offer, either way
     */
    public boolean userMadeSelection() {
        return status == DccSelectionStatus.ACCEPTED || status == DccSelectionStatus.DECLINED;
    }

    /**
     * Puts this selection on the payment when the card holder answered the offer.
     */
    public void addToPaymentDataIfNeeded(final PaymentData paymentData) {
        if (userMadeSelection()) {
            paymentData.setDccSelectionData(this);
        }
    }

    public boolean userOptedIn() {
        return status == DccSelectionStatus.ACCEPTED;
    }
}
