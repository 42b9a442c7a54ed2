/*
 * The kinds of PoiEvent, each telling a listener which subclass to cast to.
 */
package com.valrefen.poilib.flow;

public enum PoiEventType {
    INFORMATIONAL,
    PAYMENT_START,
    AUTHORIZE,
    KEY_EXCHANGE,
    LOOKUP_DCC_RATES,
    FILE_PROGRESS,
    REQUEST_COMPLETE,
    REQUEST_FAILED
}
