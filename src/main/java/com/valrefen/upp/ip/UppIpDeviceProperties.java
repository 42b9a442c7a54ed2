/*
 * Holds fixed IP connection settings for a UPP terminal: host and port as strings, a "host:port"
 * display name derived from them, and a heartbeat delay that defaults to 5000 milliseconds when
 * the two-argument constructor is used.
 */
package com.valrefen.upp.ip;

import com.valrefen.poilib.ip.IpDeviceProperties;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.AbstractUppDeviceProperties;

public final class UppIpDeviceProperties extends AbstractUppDeviceProperties implements IpDeviceProperties {
    private static final int HEARTBEAT_DELAY_DEFAULT = 5000;

    private final String host;
    private final String port;
    private final String name;
    private final int heartbeatDelayMillis;

    public UppIpDeviceProperties(final String host, final String port) {
        this(host, port, HEARTBEAT_DELAY_DEFAULT);
    }

    public UppIpDeviceProperties(final String host, final String port, final int heartbeatDelayMillis) {
        super();
        this.host = host;
        this.port = port;
        // The name is computed once at construction; for example, host "pos-1" and port "12000"
        // give "pos-1:12000", and a null host becomes the text "null" through string
        // concatenation.
        this.name = this.host + ":" + this.port;
        // No range check is applied, so zero or negative delays are stored as given.
        this.heartbeatDelayMillis = heartbeatDelayMillis;
    }

    @Override
    public String getDriverVersion() {
        return "1.46.0";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PoiDeviceConnectionType getConnectionType() {
        return PoiDeviceConnectionType.IP;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public int getHeartbeatDelayMillis() {
        return heartbeatDelayMillis;
    }
}
