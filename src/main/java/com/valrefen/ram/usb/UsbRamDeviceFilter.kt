/*
 * Scans the attached USB devices, checks each vendor and product id pair with
 * UsbRamDeviceValidator, and either hands a new UsbRamDevice to the callbacks or asks the user for
 * USB permission. Every supported device that already has permission is reported, not just the
 * first. The single result ranks outcomes: any connection gives CONNECTED, else any permission
 * request gives ATTEMPTED, else any rejected device gives INVALID, else FAILED, which is also
 * returned when the USB service is unavailable.
 */
package com.valrefen.ram.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build

import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbDeviceFilter
import com.valrefen.poilib.usb.UsbDeviceInfo
import com.valrefen.poilib.usb.UsbDeviceStatus
import com.valrefen.poilib.usb.UsbEventCallbacks

class UsbRamDeviceFilter(val context: Context, private val callbacks: UsbEventCallbacks, val logger: Logger,vararg devices: UsbDeviceInfo) :
    UsbDeviceFilter {
    private val validator: UsbRamDeviceValidator = UsbRamDeviceValidator(logger,*devices)
    override fun findDevice(): UsbDeviceConnection {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return UsbDeviceConnection.FAILED

        var permissionRequested = false
        var connectionEstablished = false
        var invalidDevice = false
        manager.deviceList.values.forEach { device ->
            val vendorId: Int = device.vendorId
            val product: Int = device.productId
            val deviceInfo = UsbDeviceInfo(vendorId, product)
            // Statuses other than VALID, INVALID and NOT_SUPPORTED leave all three flags
            // untouched.
            when (validator.isValidUsbDevice(deviceInfo)) {
                UsbDeviceStatus.VALID -> {
                    if (manager.hasPermission(device)) {
                        val poiDevice = UsbRamDevice(device, manager)
                        callbacks.onDeviceConnected(poiDevice)
                        connectionEstablished = true
                    } else {
                        // The user's answer arrives later as a broadcast; this scan does not wait
                        // for it and reports ATTEMPTED instead.
                        manager.requestPermission(device, getPermissionIntent(context))
                        permissionRequested = true
                    }
                }
                UsbDeviceStatus.INVALID,UsbDeviceStatus.NOT_SUPPORTED -> invalidDevice = true
                else -> return@forEach
            }
        }
        return if (connectionEstablished) {
            UsbDeviceConnection.CONNECTED
        } else if (permissionRequested) {
            UsbDeviceConnection.ATTEMPTED
        } else if (invalidDevice) {
            UsbDeviceConnection.INVALID
        } else {
            UsbDeviceConnection.FAILED
        }
    }

    override fun cancel() {

    }

    /**
     * Builds the broadcast PendingIntent for the permission reply, marked immutable from Android R
     * onward and created with no flags on earlier versions.
     */
    private fun getPermissionIntent(context: Context): PendingIntent {
        val intent = Intent(ACTION_USB_PERMISSION)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            @Suppress("DEPRECATION")
            PendingIntent.getBroadcast(context, 0, intent, 0)
        }!!
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION"
    }

}
