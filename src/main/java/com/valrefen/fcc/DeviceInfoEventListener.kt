package com.valrefen.fcc

import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

/**
 * Calls onDeviceInfo once the device has answered a device-info read.
 */
internal class DeviceInfoEventListener(private val onDeviceInfo: () -> Unit) : PoiEventListener {
    override fun onEvent(event: PoiEvent?) {
        if (event?.type == PoiEventType.REQUEST_COMPLETE
            && (event.value as RequestCompletePoiEvent).resultType == RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE
        ) {
            onDeviceInfo()
        }
    }
}
