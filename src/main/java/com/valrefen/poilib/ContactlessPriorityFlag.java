/*
 * Which account a contactless read prefers: debit, credit, or the default.
 */
package com.valrefen.poilib;

public enum ContactlessPriorityFlag {
    DEFAULT,
    PREFER_DEBIT,
    PREFER_CREDIT
}
