/*
 * Keeps a PAL update going across lane state changes. A closed lane is reopened through the
 * state's driver. When the lane opens, the executor's default PAL listener is reinstalled before
 * the engine runs the next command.
 */
package com.valrefen.fcc

import com.valrefen.fcc.pal.engine.PalEngine
import com.valrefen.fcc.pal.engine.PalEngineCallbacks
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.poilib.LaneStatusListener

internal class PalWaitForResultLaneListener(
    private val executor: FccLaneExecutor,
    private val state: PalEngineState,
    private val callbacks: PalEngineCallbacks
): LaneStatusListener<Int> {
    override fun onLaneClosed(laneId: Int) {
        state.driver.openLane()
    }

    override fun onLaneOpened(laneId: Int) {
        executor.laneStatusListener?.addPalStatusListener(executor.lane.laneId, executor.defaultPalListener)
        PalEngine.runNextCommand(state, executor.fccConfigHolder.palHistory, callbacks, executor.logger)
    }
}
