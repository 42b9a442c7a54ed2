/*
 * One-letter codes that say which manual-entry fields are required; the value leads the response
 * payload.
 */
package com.valrefen.upp.card

enum class DynamicManualEntryCode(val value: String) {
    EXPIRY_AND_CVV_REQUIRED("w"),
    EXPIRY_REQUIRED("x"),
    CVV_REQUIRED("y"),
    NONE_REQUIRED("z");
}
