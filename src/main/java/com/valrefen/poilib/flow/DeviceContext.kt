package com.valrefen.poilib.flow

import com.valrefen.poilib.InteracData

/**
 * What a device state machine asks of its driver's context.
 */
interface DeviceContext {
    val interacData: InteracData?

    fun requiresHostReversal(): Boolean

    fun onDeviceRemoved()
}
