package com.valrefen.rua.usb

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbDeviceFilter
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.conn.RuaConnectionManager

/**
 * Finds the RUA reader of the configured type on USB through the RUA SDK's search, and reports it
 * to the callbacks as a RuaDevice.
 */
class UsbRuaDeviceFilter(
    val context: Context,
    config: RuaConfig,
    private val callbacks: UsbEventCallbacks,
    logger: Logger
) : UsbDeviceFilter {
    private val connectionManager = RuaConnectionManager(config, logger)

    override fun findDevice(): UsbDeviceConnection = connectionManager.getDevice(context, callbacks)

    override fun cancel() {
        connectionManager.cancel()
    }
}
