/*
 * Reports a connection attempt's result: the device and its open channel, or failure.
 */
package com.valrefen.poilib.ip;

import com.valrefen.poilib.PoiDevice;

public interface IpEventCallbacks {
    void onConnected(PoiDevice device, IpChannel channel);

    void onUnableToConnect();
}
