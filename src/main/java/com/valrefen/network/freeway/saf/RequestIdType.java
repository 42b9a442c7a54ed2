package com.valrefen.network.freeway.saf;

/**
 * What the request id of a stored record refers to: nothing, a Freeway request, or another stored record.
 */
public enum RequestIdType {
    SAFRIT_NONE,
    SAFRIT_REAL,
    SAFRIT_SAF
}
