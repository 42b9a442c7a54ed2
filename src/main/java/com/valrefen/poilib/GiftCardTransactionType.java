/*
 * Names the gift card operations activate, deactivate, inquiry and cash-out, or UNKNOWN.
 */
package com.valrefen.poilib;

public enum GiftCardTransactionType {
    UNKNOWN,
    ACTIVATE,
    DEACTIVATE,
    INQUIRY,
    CASHOUT
}
