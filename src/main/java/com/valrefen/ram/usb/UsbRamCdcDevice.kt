/*
 * Wraps a USB CDC data interface as a byte pipe: open() claims the device's first CDC data
 * interface and picks its bulk IN and OUT endpoints, read() receives one bulk transfer into a
 * caller array, and write() sends an array in 8192-byte bulk chunks. open() must succeed before
 * read or write, since both use the connection and endpoints it leaves set, and close() releases
 * the interface and closes the connection. All writers share one staging buffer, guarded by
 * writeLock.
 */
package com.valrefen.ram.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.util.Log

import java.io.IOException
import java.nio.ByteBuffer

class UsbRamCdcDevice(private val device: UsbDevice, private var conn: UsbDeviceConnection?) {
    private var writeEndpoint: UsbEndpoint? = null
    private var readEndpoint: UsbEndpoint? = null
    private var dataInterface: UsbInterface? = null
    private var opened = false
    private val writeLock = Object()
    private val writeBuffer = ByteArray(DEFAULT_WRITE_BUFFER_SIZE)
    /**
     * Returns true at once if already open. If there is no CDC data interface, findFirstCDC gives
     * -1 and getInterface fails, which the catch turns into false. When the interface lacks either
     * bulk endpoint, or anything throws, the finally block clears conn and the endpoints so this
     * object holds nothing usable, while the caller's own connection reference stays open for the
     * caller to close.
     */
    fun open(): Boolean {
        if (opened) {
            return true
        }
        try {
            dataInterface = device.getInterface(findFirstCDC(device))

            if (!conn!!.claimInterface(dataInterface, true)) {
                throw IOException("Could not claim control interface.")
            }
            // If several bulk endpoints share a direction, the last one found is kept.
            for (i in 0 until dataInterface!!.endpointCount) {
                val ep = dataInterface!!.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN) {
                    readEndpoint = ep
                } else if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    writeEndpoint = ep
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                opened = true
                return true
            } else {
                Log.i(TAG, "Interface does not have an IN or OUT interface")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open USB CDC device", e)
        } finally {
            if (!opened) {
                conn = null
                readEndpoint = null
                writeEndpoint = null
            }
        }
        return false
    }

    fun close() {
        if (conn != null) {
            conn!!.releaseInterface(dataInterface)
            conn!!.close()
            conn = null
        }
    }

    /**
     * Queues an asynchronous request on the IN endpoint and blocks in requestWait until a request
     * completes; the byte count is the buffer position after the transfer, e.g. 64 for a 64-byte
     * packet into a 512-byte dest. Returns -1 if queuing or waiting fails, and the request is
     * closed on every path.
     */
    fun read(dest: ByteArray): Int {
        val requestWait = UsbRequest()
        try {
            requestWait.initialize(conn, readEndpoint)
            val buf = ByteBuffer.wrap(dest)
            if (!requestWait.queue(buf)) {
                return -1
            }
            return if (conn!!.requestWait() == null) {
                -1
            } else buf.position().coerceAtLeast(0)
        } finally {
            requestWait.close()
        }
    }

    /** writes all of the bytes in src (in chunks of 8k as per DEFAULT_WRITE_BUFFER_SIZE).  Exceptions are thrown if the operation fails for any reason  */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeoutMillis: Int): Int {
        var offset = 0
        while (offset < src.size) {
            // Each bulk transfer carries at most DEFAULT_WRITE_BUFFER_SIZE bytes.
            var len: Int
            var written: Int
            // The lock stops concurrent writers from overwriting writeBuffer mid-transfer. For a
            // 20000-byte src the chunks are 8192, 8192 and 3616 bytes; the first is sent straight
            // from src because bulkTransfer reads from index 0, and later ones are copied into
            // writeBuffer first.
            synchronized(writeLock) {
                len = Math.min(src.size - offset, writeBuffer.size)
                var buf: ByteArray
                if (offset == 0) {
                    buf = src
                } else {
                    System.arraycopy(src, offset, writeBuffer, 0, len)
                    buf = writeBuffer
                }
                written = conn!!.bulkTransfer(writeEndpoint, buf, len, timeoutMillis)
            }
            // A short transfer is accepted and just advances offset by what was sent; zero or a
            // negative result ends the write with an exception.
            if (written <= 0) {
                throw IOException("Error writing $len bytes at offset $offset length=${src.size}")
            }
            offset += written
        }
        return offset
    }

    companion object {
        private const val TAG = "USB_CDC_DEVICE"
        private const val DEFAULT_WRITE_BUFFER_SIZE = 8192
        private fun findFirstCDC(device: UsbDevice): Int {
            var i = 0
            while (i < device.interfaceCount) {
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    return i
                }
                i++
            }
            return -1
        }
    }
}
