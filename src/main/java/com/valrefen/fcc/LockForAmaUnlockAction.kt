/*
 * Releases the lane lock held under the given id.
 */
package com.valrefen.fcc

import com.valrefen.poilib.AbstractLaneManager
import java.util.UUID

class LockForAmaUnlockAction(
    private val id: UUID,
    private val executor: FccLaneExecutor,
    private val laneManager: AbstractLaneManager<Int>
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        // The || short-circuits, so a mismatched or unset executor.id throws before the listener
        // is removed or the id is cleared.
        id == executor.id || throw IllegalArgumentException("Can't unlock; lock ID doesn't match.")
        laneManager.removeLaneListener(executor.lane.laneId)
        executor.id = null
        return true
    }
}
