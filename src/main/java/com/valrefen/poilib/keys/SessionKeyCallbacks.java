package com.valrefen.poilib.keys;

import com.valrefen.poilib.PoiLibFailureException;

/**
 * The device side of a session key exchange: loading keys and calculating MACs on the device.
 */
public interface SessionKeyCallbacks {
    void requestKeys() throws PoiLibFailureException;

    void loadWorkingKey(SessionKeyType type, String key) throws PoiLibFailureException;

    void calculateMac(byte[] macBlock) throws PoiLibFailureException;

    void keyExchangeComplete() throws PoiLibFailureException;

    void keyExchangeFailed(String reason) throws PoiLibFailureException;

    void verifyComplete(boolean success) throws PoiLibFailureException;
}
