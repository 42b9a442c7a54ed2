package com.valrefen.poilib.host;

/**
 * What a host support asks for after a host response.
 */
public enum HostSupportAction {
    NONE,
    REQUEST_KEYS
}
