package com.valrefen.poilib.ip;

import com.valrefen.poilib.properties.PoiDeviceProperties;

/**
 * Properties of a device reached over TCP/IP.
 */
public interface IpDeviceProperties extends PoiDeviceProperties {
    String getHost();

    String getPort();

    /**
     * @return how often the connection is checked
     */
    int getHeartbeatDelayMillis();
}
