package com.valrefen.poilib.dcc;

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
}
