/*
 * Installs the given POI event listener on the executor's lane through the lane manager, passing
 * true as the flag argument.
 */
package com.valrefen.fcc

import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.flow.PoiEventListener

class LockForAmaListenerSetter(
    private val laneManager: AbstractLaneManager<Int>,
    private val executor: FccLaneExecutor
): (PoiEventListener) -> Unit {
    override operator fun invoke(it: PoiEventListener) {
        laneManager.setLaneListener(executor.lane.laneId, true, it)
    }
}
