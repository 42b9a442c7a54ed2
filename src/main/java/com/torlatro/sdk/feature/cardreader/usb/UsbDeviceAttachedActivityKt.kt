/*
 * Holds the process-wide channel and event flow that the USB attach and detach handlers publish
 * into, and the intent-to-device helper they share.
 */
@file:JvmName("UsbDeviceAttachedActivityKt")

package com.torlatro.sdk.feature.cardreader.usb

import android.content.Intent
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapperImpl
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Dropping the oldest entry when the buffer is full makes trySend always succeed.
 */
internal val deviceAttachmentChannel = Channel<UsbDeviceWrapper>(
    Channel.BUFFERED,
    BufferOverflow.DROP_OLDEST,
)

/**
 * Replay is zero, so events emitted with no collector are lost.
 */
internal val deviceAttachmentEvents = MutableSharedFlow<DeviceAttachmentEvent>(extraBufferCapacity = 10)

internal fun Intent.toDeviceWrapper(): UsbDeviceWrapper? {
    val usbDevice = getParcelableExtra<android.hardware.usb.UsbDevice>(
        android.hardware.usb.UsbManager.EXTRA_DEVICE
    ) ?: return null
    return UsbDeviceWrapperImpl(usbDevice)
}
