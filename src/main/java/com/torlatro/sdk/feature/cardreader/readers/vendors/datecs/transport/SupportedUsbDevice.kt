package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.content.res.Resources
import com.torlatro.sdk.R
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * A device matches on both ids; vendorId is 10793 unless given.
 */
internal data class SupportedUsbDevice(val productId: Int, val vendorId: Int = 10793)

internal typealias SerialNumber = String

internal typealias BluetoothAddress = String

/** The reader models a wired link takes under the USB transport feature. */
internal val SUPPORTED_READER_MODELS_WIRED = listOf(ReaderModel.DatecsV3)

/**
 * The USB readers and docks, as the deployment lists their product ids in the app's resources
 * (torlatro_usb_reader_product_ids, torlatro_usb_dock_product_ids); empty until
 * [loadSupportedUsbDevices].
 */
@Volatile
internal var SUPPORTED_USB_DEVICES: Set<SupportedUsbDevice> = emptySet()
    private set

@Volatile
private var dockUsbDevices: Set<SupportedUsbDevice> = emptySet()

internal fun loadSupportedUsbDevices(resources: Resources) {
    dockUsbDevices = resources.getIntArray(R.array.torlatro_usb_dock_product_ids).map { SupportedUsbDevice(it) }.toSet()
    SUPPORTED_USB_DEVICES = resources.getIntArray(R.array.torlatro_usb_reader_product_ids).map { SupportedUsbDevice(it) }.toSet() + dockUsbDevices
}

internal fun UsbDevice.toSupportedUsbDevice() = SupportedUsbDevice(productId, vendorId)

internal fun UsbDevice.isDock() = toSupportedUsbDevice() in dockUsbDevices
