/*
 * Mutable progress for one PAL run: its position counters, activation level and device driver,
 * plus per-manifest results collected as the run proceeds.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalProfile
import com.valrefen.poilib.PoiDeviceDriver
import java.util.UUID

class PalEngineState(
    val id: UUID,
    val palProfile: PalProfile,
    var manifestId: Int = 0,
    var commandId: Int = 0,
    var level: PalCommandActivationMethod,
    val driver: PoiDeviceDriver
){
    val manifestProgress: MutableList<PalManifestResult> = mutableListOf()
    var verifyState: PalVerifyState = PalVerifyState()

    fun hasManifestErrors(): Boolean{
        // True if any recorded manifest failed to install; false when nothing is recorded.
        return manifestProgress.any { !it.manifestInstalled }
    }
}
