/*
 * Collects the USB manager's connection events on its own IO scope and turns each one into an
 * analytics event that names the action and the device's vendor and product ids.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject

/** Reports each USB reader connection and disconnection to analytics. */
internal class UsbManagerAnalytics(
    private val usbManager: UsbManager,
    private val analytics: Analytics,
) : CoroutineScope by CoroutineScope(Dispatchers.IO + Job()) {

    fun start() {
        // Each call starts another collector, so calling start twice reports every event twice.
        usbManager.deviceConnectionEvents.onEach { event ->
            val action = when (event) {
                is DeviceConnectionEvent.Connected -> "Connected"
                is DeviceConnectionEvent.Disconnected -> "Disconnected"
            }
            analytics.dispatch(Gdp.Event("CardReader", "Usb", "Background", action, JSONObject()
                .put("vendorId", event.usbDevice.vendorId)
                .put("productId", event.usbDevice.productId)))
        }.launchIn(this)
    }

    companion object {
        /**
         * Builds a new instance on each call, unlike the single shared UsbManager.
         */
        fun create(usbManager: UsbManager, analytics: Analytics) = UsbManagerAnalytics(usbManager, analytics)
    }
}
