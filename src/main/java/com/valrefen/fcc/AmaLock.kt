/*
 * Holds a lock's UUID and driver together with callbacks that register an event listener and
 * trigger an unlock.
 */
package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.flow.PoiEventListener
import java.util.UUID

data class AmaLock(
    val id: UUID,
    val driver: PoiDeviceDriver,
    val setEventListener: (listener: PoiEventListener) -> Unit,
    val unlock: () -> Unit
)
