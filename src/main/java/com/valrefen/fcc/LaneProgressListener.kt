package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceProgressMessage

/**
 * Receives the progress messages of the POI devices, per lane.
 */
interface LaneProgressListener {
    fun onProgress(laneId: Int, progressMessage: PoiDeviceProgressMessage)
}
