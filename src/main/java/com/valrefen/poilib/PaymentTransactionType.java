/*
 * Names the kinds of payment transaction: sale, refund, account verification, or undefined.
 */
package com.valrefen.poilib;

public enum PaymentTransactionType {
    UNDEFINED,
    SALE,
    REFUND,
    ACCOUNT_VERIFY
}
