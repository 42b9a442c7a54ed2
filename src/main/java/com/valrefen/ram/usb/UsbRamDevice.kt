/*
 * Represents one attached USB device as a RamDevice: the constructor stores the device and builds
 * its properties, and getDeviceDriver opens a fresh connection and wraps it in a UsbRamCdcDevice.
 * Incoming data flows through RamInputMessageUsbHandler reading that CDC device, outgoing messages
 * through RamOutputMessageHandler writing to a UsbOutputStream, and both halves are joined in a
 * RamChannel handed to RamDeviceDriver. Each getDeviceDriver call opens a new connection and
 * replaces serialInterface.
 */
package com.valrefen.ram.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

import com.valrefen.poilib.PoiDeviceConnectionError
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.ram.RamDevice
import com.valrefen.ram.RamDeviceDriver
import com.valrefen.ram.RamDeviceFeatures
import com.valrefen.ram.comm.RamChannel
import com.valrefen.ram.comm.RamInputMessageUsbHandler
import com.valrefen.ram.comm.RamMessageDebugLogger
import com.valrefen.ram.comm.RamOutputMessageHandler

import java.io.IOException
import java.io.OutputStream

class UsbRamDevice(device: UsbDevice,private val manager: UsbManager) :
    RamDevice() {
    private val device: UsbDevice
    private val properties: UsbRamDeviceProperties
    private lateinit var serialInterface: UsbRamCdcDevice
    @Throws(PoiDeviceConnectionError::class)
    override fun getDeviceDriver(): PoiDeviceDriver {
        val usbConnection: UsbDeviceConnection? = manager.openDevice(device)
        return connectToUsbDriver(usbConnection)

    }

    private val features: PoiDeviceFeatures = RamDeviceFeatures()

    override fun getProperties() = properties

    override fun getFeatures() = features

    /**
     * If the CDC interface cannot be opened, the connection is closed here, because
     * UsbRamCdcDevice only drops its reference, and the failure is raised as a SOCKET_ERROR. A
     * null connection from openDevice ends up here too, since open() catches the resulting
     * failure. The logger flag is true for the input side and false for the output side.
     */
    @Throws(PoiDeviceConnectionError::class)
    private fun connectToUsbDriver(usbConnection: UsbDeviceConnection?): PoiDeviceDriver {

        serialInterface = UsbRamCdcDevice(device, usbConnection)
        if (!serialInterface.open()) {
            if (usbConnection != null) {
                usbConnection.close()
            }
            throw PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not open USB serial interface")
        }
        val clientLogger = RamMessageDebugLogger(true)
        val inChannel = RamInputMessageUsbHandler(serialInterface, clientLogger)
        val outStream: OutputStream = UsbOutputStream(serialInterface)
        val serverLogger = RamMessageDebugLogger(false)
        val outChannel = RamOutputMessageHandler(outStream, serverLogger)
        val ramChannel = RamChannel(inChannel, outChannel, 3000)
        return RamDeviceDriver(ramChannel, this)

    }

    /**
     * Adapts OutputStream to UsbRamCdcDevice.write: each write copies the requested slice, e.g.
     * off 4 and len 10 copy indexes 4 to 13, and sends it with a 5000 ms timeout per bulk chunk.
     * Single-byte writes are refused with an IOException.
     */
    class UsbOutputStream(private val serialDevice: UsbRamCdcDevice) : OutputStream() {
        @Throws(IOException::class)
        override fun write(b: ByteArray, off: Int, len: Int) {
            val data = b.copyOfRange(off, off + len)
            serialDevice.write(data, TIMEOUT_MILLIS)
        }

        @Throws(IOException::class)
        override fun write(i: Int) {
            throw IOException("Should not be called since we aren't writing individual bytes.")
        }

    }

    companion object {
        private const val TIMEOUT_MILLIS = 5000
    }

    init {
        this.device = device
        properties = UsbRamDeviceProperties(device)
    }
}
