/*
 * Base activity that, when the system USB-attach intent launches it, publishes the attached device
 * to the shared attachment channel and event flow. Subclasses can read the same device later
 * through attachedUsbDevice, which rebuilds it from the intent.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

abstract class UsbDeviceAttachedActivity : AppCompatActivity() {

    private val logger = Log.get("UsbDeviceAttachedActivity")

    /**
     * Use this getter to obtain the [UsbDevice] which trigger this [Activity] launch through the device attach intent.
     */
    val attachedUsbDevice: UsbDevice? get() = intent.toDeviceWrapper()?.toUsbDevice()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                // An attach intent without a device extra is ignored, and nothing is published.
                val deviceWrapper = intent.toDeviceWrapper() ?: return
                logger.d("Device attached ${deviceWrapper.usbDevice.deviceName}")
                deviceAttachmentChannel.trySend(deviceWrapper)
                deviceAttachmentEvents.tryEmit(DeviceAttachmentEvent.Attached(deviceWrapper.toUsbDevice()))
            }
        }
    }
}
