package com.valrefen.poilib.dcc;

/**
 * How the card holder answered the currency conversion offer.
 */
public enum DccSelectionStatus {
    ACCEPTED,
    DECLINED,
    CANCELLED,
    NOT_ELIGIBLE,
    ERROR
}
