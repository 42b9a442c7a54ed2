/*
 * Connects the PAL update engine to the lane and to the caller's update callbacks. onComplete
 * chooses failure when any manifest reported an error, and success otherwise. Both endings detach
 * the lane listener, clear rebootPending, run the executor's PAL cleanup and then notify
 * updateCallbacks if one is set. While the engine waits for a result, waitForResult records the
 * current step in the pending commands and sends lane events and status changes to PAL-specific
 * handlers.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.fcc.pal.engine.PalEngineCallbacks
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateCompleteResponse
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.pal.engine.PendingPalCommands
import com.valrefen.poilib.AbstractLaneManager

internal class CleanupPalEngineCallbacks(
    var updateCallbacks: PalUpdateCallbacks?,
    private val laneManager: AbstractLaneManager<Int>,
    private val executor: FccLaneExecutor,
    private val context: Context
): PalEngineCallbacks() {
    override fun onComplete(response: PalUpdateCompleteResponse) {
        if (response.state.hasManifestErrors()) {
            onFailure(PalUpdateFailureResponse(
                response.state.id,
                PalUpdateOperationFailedException("At least one manifest failed to install.", null),
                response.state.manifestProgress))
        } else {
            onSuccess(response)
        }
    }

    fun onSuccess(response: PalUpdateCompleteResponse) {
        laneManager.removeLaneListener(executor.lane.laneId)
        rebootPending = false
        // executor.id is nullable, so when it is unset Kotlin's toString passes the text "null" as
        // this argument.
        executor.cleanupPalTransactionData(
            executor.openAfterPalReboot,
            context,
            executor.id.toString()
        )
        updateCallbacks?.onSuccess(PalUpdateSuccessResponse(response.state.id, response.state.manifestProgress))
    }

    override fun onFailure(response: PalUpdateFailureResponse) {
        laneManager.removeLaneListener(executor.lane.laneId)
        rebootPending = false
        executor.cleanupPalTransactionData(
            executor.openAfterPalReboot, context, executor.id.toString()
        )
        updateCallbacks?.onFailure(response)
    }

    override fun waitForResult(state: PalEngineState, callbacks: PalEngineCallbacks) {
        // The current step is copied only when the executor already holds pending commands.
        executor.pendingPalCommands?.let {
            it.manifestId = state.manifestId
            it.commandId = state.commandId
            it.level = state.level
        }
        executor.laneStatusListener?.addPalStatusListener(
            executor.lane.laneId,
            PalWaitForResultLaneListener(executor, state, callbacks))
        val laneId = executor.lane.laneId
        // The event is asserted non-null with !!, so a null event from the lane manager throws
        // inside the listener.
        laneManager.setLaneListener(
            laneId, true, { handleEventDuringPal(it!!, state, callbacks, executor.fccConfigHolder.palHistory, executor.logger) }
        )
    }

    override fun storePendingPal(state: PalEngineState) {
        executor.logger.d("Attempting to store commands for id ${state.id}")
        // Nothing is stored when the device reports no serial number, because the serial number is
        // required as the first argument.
        executor.lane.driver.underlyingDevice.properties.serialNumber?.let {
            PendingPalCommands.storePalPendingCommands(it, state, context, executor.logger)
        }
    }
}
