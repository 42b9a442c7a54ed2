package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** Devices reported detached by [UsbDeviceDetachedReceiver], for the USB manager to close. */
internal val deviceDetachmentChannel = Channel<UsbDeviceWrapper>(
    Channel.BUFFERED,
    BufferOverflow.DROP_OLDEST,
)
