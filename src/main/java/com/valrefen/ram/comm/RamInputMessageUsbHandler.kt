package com.valrefen.ram.comm

import com.valrefen.ram.usb.UsbRamCdcDevice
import java.io.IOException

/**
 * Reads the device's bytes from the bulk IN endpoint of its USB CDC interface.
 */
internal class RamInputMessageUsbHandler(
    private val device: UsbRamCdcDevice,
    messageDebugLogger: RamMessageDebugLogger
) : RamInputMessageHandler(messageDebugLogger) {

    @Throws(IOException::class)
    override fun readIntoBuffer(): Int = device.read(readBuffer)

    @Throws(IOException::class)
    override fun closeInternal() {
        device.close()
    }
}
