/*
 * Told when a driver is attached to a lane id or removed from it.
 */
package com.valrefen.poilib;

public interface LaneConnectionListener<T> {
    void onLaneAttached(T laneId, PoiDeviceDriver driver);

    void onLaneRemoved(T laneId, PoiDeviceDriver driver);
}
