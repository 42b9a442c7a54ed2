/*
 * Pairs a lane id with a device driver; open state, name and connection type are read from the
 * driver on every access, never cached.
 */
package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.properties.PoiDeviceConnectionType

data class FccLane(
    val laneId: Int,
    val driver: PoiDeviceDriver
) {
    val isOpen: Boolean
        get() = driver.state == PoiDeviceState.OPEN

    val name: String
        get() = driver.underlyingDevice.properties.name

    val connType: PoiDeviceConnectionType?
        get() = driver.underlyingDevice?.properties?.connectionType

    // Lanes are equal by lane id only; a non-lane is never equal
    override fun equals(other: Any?): Boolean {
        return other is FccLane && other.laneId == laneId
    }

    /**
     * Matches equals, so lanes with the same id but different drivers count as one key in sets and
     * maps.
     */
    override fun hashCode(): Int {
        return laneId
    }
}
