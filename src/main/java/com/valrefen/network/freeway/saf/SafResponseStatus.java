package com.valrefen.network.freeway.saf;

/**
 * What the last replay of a stored record got back.
 */
public enum SafResponseStatus {
    SAFRS_NO_RESPONSE,
    SAFRS_ONLINE_COMPLETE,
    SAFRS_ONLINE_INCOMPLETE,
    SAFRS_OFFLINE_INCOMPLETE
}
