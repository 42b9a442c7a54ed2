package com.valrefen.network.freeway.saf;

/**
 * The service a stored record is replayed to.
 */
public enum RequestType {
    SAFRT_FREEWAY
}
