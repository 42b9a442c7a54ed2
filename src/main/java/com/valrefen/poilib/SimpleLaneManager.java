/*
 * Hands out integer lane ids by scanning up from 0 for the first id not yet attached.
 */
package com.valrefen.poilib;

import java.util.Map;

/**
 * Lanes numbered 0 to maxLanes - 1; a new device gets the lowest free number.
 */
public class SimpleLaneManager extends AbstractLaneManager<Integer> {

    private final int maxLanes;

    public SimpleLaneManager(final int maxLanes) {
        this.maxLanes = maxLanes;
    }

    @Override
    protected Integer nextLaneId(final Map<Integer, PoiDeviceDriver> attachedLanes) {
        // E.g. maxLanes 3 with lanes 0 and 2 attached returns 1; with 0 or fewer lanes the loop
        // never runs and every call throws.
        for (int laneId = 0; laneId < maxLanes; laneId++) {
            if (!attachedLanes.containsKey(laneId)) {
                return laneId;
            }
        }
        throw new IllegalStateException("All " + maxLanes + " lanes are in use");
    }
}
