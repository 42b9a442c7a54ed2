/*
 * Receives progress messages from a driver it was attached to through attachProgressListener.
 */
package com.valrefen.poilib;

public interface PoiDeviceProgressListener {
    void onProgressMessage(PoiDeviceProgressMessage message);
}
