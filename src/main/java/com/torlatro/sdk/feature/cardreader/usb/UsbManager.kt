package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.loadSupportedUsbDevices
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactoryImpl
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The USB readers attached to the device: connects on first read or write, and closes a device
 * when it is detached.
 */
internal interface UsbManager {
    val deviceAttachments: Flow<UsbDevice>
    val deviceConnectionEvents: SharedFlow<DeviceConnectionEvent>
    val connectedDevices: StateFlow<Set<UsbDevice>>
    val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>

    /** With [hasPermission], only the devices the app may open. */
    fun getAttachedDevices(hasPermission: Boolean = true): List<UsbDevice>

    suspend fun connect(usbDevice: UsbDevice): Boolean
    suspend fun close(usbDevice: UsbDevice)

    /** The next data the device sent; null when it cannot be connected or was closed. */
    suspend fun read(usbDevice: UsbDevice): ByteArray?
    suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean

    companion object {
        private var instance: UsbManager? = null

        @Synchronized
        fun create(context: Context): UsbManager = instance ?: UsbManagerImpl(
            Dispatchers.IO,
            UsbManagerWrapperImpl(context.applicationContext),
            UsbDeviceConnectionFactoryImpl(),
        ).also {
            loadSupportedUsbDevices(context.resources)
            instance = it
        }
    }
}

/** An attached USB device, told apart by its system name. */
data class UsbDevice(val deviceName: String, val vendorId: Int, val productId: Int)

sealed interface DeviceConnectionEvent {
    val usbDevice: UsbDevice

    data class Connected(override val usbDevice: UsbDevice) : DeviceConnectionEvent
    data class Disconnected(override val usbDevice: UsbDevice) : DeviceConnectionEvent
}

enum class DataDirection { IN, OUT }
