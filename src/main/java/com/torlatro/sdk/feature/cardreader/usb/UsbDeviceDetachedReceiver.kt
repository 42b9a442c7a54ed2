/*
 * Broadcast receiver that turns a system USB-detach intent into a published detached device,
 * mirroring the attach activity but sending to a separate detachment channel.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

/**
 * Intercepts the detach action of a Usb device and offers the detached device
 * to [deviceDetachmentChannel] and [deviceAttachmentEvents].
 */
class UsbDeviceDetachedReceiver : BroadcastReceiver() {

    private val logger = Log.get("UsbDeviceDetachedReceiver")

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED) {
            return
        }
        // No device extra means nothing is published; both sends are non-suspending, so onReceive
        // returns at once.
        val deviceWrapper = intent?.toDeviceWrapper() ?: return
        logger.d("Device detached ${deviceWrapper.usbDevice.deviceName}")
        deviceDetachmentChannel.trySend(deviceWrapper)
        deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Detached(deviceWrapper.toUsbDevice()))
    }
}
