/*
 * Fans lane open and close events out to a kernel callback and to per-lane listeners. Every event
 * first reaches the kernel callback, then the PAL listener registered for that lane, and the POS
 * listener only when no PAL listener exists. The Any overrides cast the lane id to Number and
 * forward its Int value, so a non-numeric id throws ClassCastException. Adding a second listener
 * for the same lane replaces the first.
 */
package com.valrefen.fcc

import com.valrefen.poilib.LaneStatusListener
import java.util.HashMap

class KernelLaneStatusListener(private val kernelCallback: LaneStatusListener<Int>): LaneStatusListener<Any> {
    private val posLaneStatusListeners: MutableMap<Int, LaneStatusListener<Int>> = HashMap()
    private val palLaneStatusListeners: MutableMap<Int, LaneStatusListener<Int>> = HashMap()

    override fun onLaneClosed(laneId: Any) {
        onLaneClosed((laneId as Number).toInt())
    }

    override fun onLaneOpened(laneId: Any) {
        onLaneOpened((laneId as Number).toInt())
    }

    /**
     * With the PAL listener gone, later events for this lane fall through to its POS listener, if
     * one is registered.
     */
    fun deviceRemoved(laneId:Int){
        removePalStatusListener(laneId)
    }

    /**
     * Remove a PAL status listener for a given lane id
     */
    fun removePalStatusListener(laneId: Int) = palLaneStatusListeners.remove(laneId)

    /**
     * Add a PAL status listener for a given lane id
     */
    fun addPalStatusListener(laneId: Int, listener: LaneStatusListener<Int> ) {
        palLaneStatusListeners.put(laneId, listener)
    }

    /**
     * Remove a POS status listener for a given lane id
     */
    fun removePosStatusListener(laneId: Int) = posLaneStatusListeners.remove(laneId)

    /**
     * Add a POS status listener for a given lane id.
     */
    fun addPosStatusListener(laneId: Int, listener: LaneStatusListener<Int> ) {
        posLaneStatusListeners.put(laneId, listener)
    }

    fun onLaneOpened (laneId: Int){
        // The kernel is notified even when no lane listener is registered.
        kernelCallback.onLaneOpened(laneId)
        val laneStatusListener = palLaneStatusListeners[laneId]
        if (laneStatusListener != null) {
            laneStatusListener?.onLaneOpened(laneId)
            // The PAL listener takes precedence; this return keeps the POS listener from also
            // being told.
            return
        }
        val posStatusListener = posLaneStatusListeners[laneId]
        if (posStatusListener != null) {
            posStatusListener?.onLaneOpened(laneId)
        }
    }

    fun onLaneClosed (laneId: Int){
        kernelCallback.onLaneClosed(laneId)
        val laneStatusListener = palLaneStatusListeners[laneId]
        if (laneStatusListener != null) {
            laneStatusListener?.onLaneClosed(laneId)
            return
        }
        val posStatusListener = posLaneStatusListeners[laneId]
        if (posStatusListener != null) {
            posStatusListener?.onLaneClosed(laneId)
        }
    }

}
