/*
 * Holds the host and port of an IP-connected RAM device and reports it as an IP connection named
 * "host:port", with a heartbeat delay of 5000 ms.
 */
package com.valrefen.ram.ip

import com.valrefen.poilib.ip.IpDeviceProperties
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.ram.AbstractRamDeviceProperties

class IpRamDeviceProperties(
    private val _host: String,
    private val _port: String
) : AbstractRamDeviceProperties(), IpDeviceProperties {

    override fun getHost() = _host

    override fun getPort() = _port

    override fun getName() = "$host:$port"

    override fun getConnectionType() = PoiDeviceConnectionType.IP

    override fun getManufacturerName(): String = ""

    /**
     * Falls back to an empty name until a hardware identifier is known.
     */
    override fun getProductName(): String = unitData.hardwareIdentifier ?: ""

    override fun getHeartbeatDelayMillis() = 5000
}
