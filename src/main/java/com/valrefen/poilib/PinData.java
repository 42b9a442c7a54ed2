package com.valrefen.poilib;

/**
 * An encrypted PIN block and the KSN it was encrypted under.
 */
public interface PinData {
    String pinBlock();

    String pinKsn();
}
