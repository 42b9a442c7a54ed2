package com.valrefen.poilib.host;

/**
 * A host's control data, parsed from the host response.
 */
public interface HostControlData {
    boolean areNewKeysNeeded();

    String getTraceNumber();
}
