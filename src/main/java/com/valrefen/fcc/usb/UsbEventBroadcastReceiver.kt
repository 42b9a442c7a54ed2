/*
 * Turns Android USB broadcasts into calls on a replaceable UsbEventCallbacks target. An attach, or
 * a granted permission that carries a device, calls onDeviceReady. A detach or a denied permission
 * calls onDeviceFailure with the device name when the intent has one. The companion's
 * getIntentFilter lists the three actions onReceive dispatches on. When usingUsbIntentFilter is
 * true, attach broadcasts are dropped here, and readiness in this receiver comes only from the
 * permission action.
 */
package com.valrefen.fcc.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbEventCallbacks

/**
 * Broadcast receiver that listens for USB device attach, detach and permission events.
 */
class UsbEventBroadcastReceiver(
    private var callbacks: UsbEventCallbacks,
    logger: Logger,
    private val usingUsbIntentFilter: Boolean
) : BroadcastReceiver() {

    /**
     * Assigned only in the init block at the end of the class, which wraps the constructor's
     * logger argument in LogShim.
     */
    private val logger: Logger

    /**
     * Lets the owner change the target without re-registering the receiver; only broadcasts
     * handled after this call reach the new callbacks.
     */
    fun setCallbacks(callbacks: UsbEventCallbacks) {
        this.callbacks = callbacks
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action returns at once, and actions other than these three are
        // ignored.
        when (intent.action ?: return) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleAddedEvent(intent)
            UsbManager.ACTION_USB_DEVICE_DETACHED -> handleRemovedEvent(intent)
            ACTION_USB_PERMISSION -> handlePermissionEvent(intent)
        }
    }

    private fun handleAddedEvent(intent: Intent) {
        // With the USB intent filter in use, an attach is never treated as readiness.
        if (usingUsbIntentFilter) return
        val info = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        logger.log(LogLevel.INFO, null, "USB device ${info?.deviceName} was added!")
        callbacks.onDeviceReady()
    }

    private fun handleRemovedEvent(intent: Intent) {
        logger.log(LogLevel.INFO, null, "USB device was removed!")
        // The device extra may be missing, in which case the name passed on is null.
        val info = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        val deviceName = info?.deviceName
        callbacks.onDeviceFailure(deviceName, "User denied USB device $deviceName permission!")
    }

    private fun handlePermissionEvent(intent: Intent) {
        val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        // Readiness needs both a true grant flag and a device; the flag defaults to false when the
        // extra is absent, so a bare intent counts as a denial.
        if (granted && usbDevice != null) {
            logger.log(LogLevel.INFO, null, "User granted USB device permission!")
            callbacks.onDeviceReady()
        } else {
            logger.log(LogLevel.INFO, null, "User denied USB device permission!")
            callbacks.onDeviceFailure(usbDevice?.deviceName, "User denied USB device permission!")
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION"

        @JvmStatic
        fun getIntentFilter(): IntentFilter {
            // Built around the custom permission action, so permission, attach and detach
            // broadcasts all reach onReceive.
            return IntentFilter(ACTION_USB_PERMISSION).apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
        }
    }

    init {
        this.logger = LogShim(logger)
    }
}
