/*
 * Wraps the platform USB service and its devices, interfaces and endpoints; the implementation
 * reads devices from the system service and passes on the package's shared top-level attachment
 * and detachment channels and attachment event flow. Only wrappers it creates can be handed to
 * hasPermission or openDevice, since those unwrap the device by cast.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.content.Context
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.torlatro.sdk.feature.cardreader.usb.DataDirection
import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentChannel
import com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentEvents
import com.torlatro.sdk.feature.cardreader.usb.deviceDetachmentChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.SharedFlow

/**
 * The platform's USB service as the USB manager uses it.
 */
internal interface UsbManagerWrapper {
    val deviceAttachments: ReceiveChannel<UsbDeviceWrapper>
    val deviceDetachments: ReceiveChannel<UsbDeviceWrapper>
    val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>

    /** Drops attachments still queued; the attached devices are listed instead. */
    fun flushCachedDeviceAttachmentEvents()

    fun getAttachedDevices(): List<UsbDeviceWrapper>
    fun hasPermission(device: UsbDeviceWrapper): Boolean
    fun openDevice(device: UsbDeviceWrapper): UsbDeviceConnectionWrapper?
}

/** An opened device before its interface is claimed. */
class UsbDeviceConnectionWrapper(val connection: android.hardware.usb.UsbDeviceConnection) {
    /**
     * Passes force as true, which lets the platform disconnect a kernel driver holding the
     * interface; false means the interface could not be claimed.
     */
    fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean = connection.claimInterface(usbInterface.usbInterface, true)
}

/** An attached device with its interfaces and their endpoints. */
interface UsbDeviceWrapper {
    val interfaces: List<UsbInterfaceWrapper>

    fun toUsbDevice(): UsbDevice
}

class UsbInterfaceWrapper(val usbInterface: UsbInterface) {
    /**
     * Built anew on each read, one wrapper per endpoint index from 0 to endpointCount - 1.
     */
    val endpoints: List<UsbEndpointWrapper>
        get() = (0 until usbInterface.endpointCount).map { UsbEndpointWrapper(usbInterface.getEndpoint(it)) }
}

class UsbEndpointWrapper(val endpoint: UsbEndpoint) {
    /**
     * Any direction other than USB_DIR_IN counts as OUT.
     */
    val direction: DataDirection
        get() = if (endpoint.direction == android.hardware.usb.UsbConstants.USB_DIR_IN) DataDirection.IN else DataDirection.OUT
}

class UsbDeviceWrapperImpl(internal val device: android.hardware.usb.UsbDevice) : UsbDeviceWrapper {
    /**
     * A new list on each read, one wrapper per interface index.
     */
    override val interfaces: List<UsbInterfaceWrapper>
        get() = (0 until device.interfaceCount).map { UsbInterfaceWrapper(device.getInterface(it)) }

    override fun toUsbDevice() = UsbDevice(device.deviceName, device.vendorId, device.productId)
}

/** The platform device behind the wrapper. */
val UsbDeviceWrapper.usbDevice: android.hardware.usb.UsbDevice
    get() = (this as UsbDeviceWrapperImpl).device

internal class UsbManagerWrapperImpl(context: Context) : UsbManagerWrapper {
    /**
     * Cast to the platform UsbManager, which the USB_SERVICE lookup returns.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager

    /**
     * Every instance hands out the same top-level channels, so receiving from one drains them for
     * all.
     */
    override val deviceAttachments: ReceiveChannel<UsbDeviceWrapper> = deviceAttachmentChannel
    override val deviceDetachments: ReceiveChannel<UsbDeviceWrapper> = deviceDetachmentChannel
    override val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent> = com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentEvents

    override fun flushCachedDeviceAttachmentEvents() {
        // Receives until the channel is empty or closed, discarding each queued device.
        while (deviceAttachmentChannel.tryReceive().isSuccess) Unit
    }

    /**
     * Wraps every device the system lists, whether or not the app has permission for it.
     */
    override fun getAttachedDevices(): List<UsbDeviceWrapper> =
        usbManager.deviceList.values.map(::UsbDeviceWrapperImpl)

    override fun hasPermission(device: UsbDeviceWrapper): Boolean = usbManager.hasPermission(device.usbDevice)

    /**
     * Null when the platform cannot open the device; otherwise the connection still needs its
     * interface claimed.
     */
    override fun openDevice(device: UsbDeviceWrapper): UsbDeviceConnectionWrapper? =
        usbManager.openDevice(device.usbDevice)?.let(::UsbDeviceConnectionWrapper)
}
