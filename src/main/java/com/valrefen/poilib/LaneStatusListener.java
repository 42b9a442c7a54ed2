/*
 * Told when an attached lane's device reports it opened or closed.
 */
package com.valrefen.poilib;

public interface LaneStatusListener<T> {
    void onLaneOpened(T laneId);

    void onLaneClosed(T laneId);
}
