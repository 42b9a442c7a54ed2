/*
 * Connects to a payment device over USB and exposes it as a UPP device. getDeviceDriver finds the
 * interface that has bulk IN and OUT endpoints, opens and claims it, and wraps the endpoints in
 * blocking streams. It then builds a UppChannel over those streams and hands back the driver only
 * after a soft reset message has been written. The channel field keeps the channel last opened;
 * when the probe fails, it and the USB connection are released. The device filter uses the same
 * interface lookup before offering a device.
 */
package com.valrefen.androidtetra.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.UppChannel;
import com.valrefen.upp.UppDeviceDriver;
import com.valrefen.upp.UppInputMessageStreamHandler;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppOutputMessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A UPP (Tetra) payment device on USB. The UPP messages run over the bulk endpoints of its
 * serial (CDC data) interface.
 */
public class UsbTetraDevice extends AbstractUppDevice {
    /**
     * Each bulk transfer waits at most this long. Reads keep looping past timeouts, while a
     * timed-out write throws.
     */
    private static final int TRANSFER_TIMEOUT_MILLIS = 1000;

    private final UsbDevice device;
    private final UsbManager manager;
    private final UsbTetraDeviceProperties properties;
    private final Logger logger;
    private UppChannel channel;

    public UsbTetraDevice(final UsbDevice device, final UsbManager manager, final Logger logger) {
        this.device = device;
        this.manager = manager;
        this.properties = new UsbTetraDeviceProperties(device);
        this.logger = new LogShim(logger);
    }

    /**
     * @return the device's serial interface: the first with a bulk endpoint each way, or null
     */
    static UsbInterface findSerialInterface(final UsbDevice device) {
        // Interfaces are checked in index order and the first match wins, so a device with several
        // qualifying interfaces always uses the one with the lowest index.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            if (findEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findEndpoint(final UsbInterface usbInterface, final int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Interrupt and control endpoints are skipped; only a bulk endpoint in the given
            // direction counts, and the first one found is used.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Opens the device, and probes it with a soft reset as the IP device does.
     */
    @Override
    public PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError {
        final UsbInterface usbInterface = findSerialInterface(device);
        if (usbInterface == null) {
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        }
        // A null connection or a failed claim ends in SOCKET_ERROR, and the connection is closed
        // first if it was opened. Passing true forces the claim by detaching a kernel driver that
        // holds the interface.
        final UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            if (connection != null) {
                connection.close();
            }
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not open USB device");
        }
        // Neither endpoint can be null here, because findSerialInterface chose this interface for
        // having both.
        final UsbEndpoint in = findEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        final UsbEndpoint out = findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);

        final UppInputMessageStreamHandler inputHandler = new UppInputMessageStreamHandler(
                new BulkInputStream(connection, in), new UppMessageDebugLogger(true));
        final UppOutputMessageHandler outputHandler = new UppOutputMessageHandler(
                new BulkOutputStream(connection, out), new UppMessageDebugLogger(false));
        channel = new UppChannel(inputHandler, outputHandler, 3000);
        channel.setLogger(logger);
        final UppDeviceDriver driver = new UppDeviceDriver(channel, this);

        // If the soft reset cannot be written, everything opened here is undone in reverse order
        // before the device is rejected, so a failed probe leaves the interface free for a later
        // attempt.
        if (!channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            channel.close();
            channel = null;
            connection.releaseInterface(usbInterface);
            connection.close();
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        }
        return driver;
    }

    @Override
    public PoiDeviceProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "UsbTetraDevice " + device.getDeviceName();
    }

    /**
     * Reads the bulk IN endpoint, waiting until bytes arrive or the connection is closed.
     */
    private static final class BulkInputStream extends InputStream {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;
        private final byte[] buffer;
        private int position;
        private int count;

        BulkInputStream(final UsbDeviceConnection connection, final UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            // Each transfer brings at most one packet into this buffer; position and count then
            // track what has not yet been handed out.
            this.buffer = new byte[endpoint.getMaxPacketSize()];
        }

        @Override
        public int read() throws IOException {
            // A timed-out or empty transfer on an open connection just loops, so read blocks until
            // data arrives. A failed transfer while getFileDescriptor reports a negative
            // descriptor, meaning the connection is closed, ends the stream with -1.
            while (position >= count) {
                final int received = connection.bulkTransfer(endpoint, buffer, buffer.length, TRANSFER_TIMEOUT_MILLIS);
                if (received < 0 && connection.getFileDescriptor() < 0) {
                    return -1;
                }
                position = 0;
                count = Math.max(received, 0);
            }
            // Masking gives a value in 0..255, so a 0xFF byte is not mistaken for the
            // end-of-stream value -1.
            return buffer[position++] & 0xFF;
        }

        /** Hands over what the transfers brought so far, rather than waiting to fill the whole array. */
        @Override
        public int read(final byte[] target, final int offset, final int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            final int first = read();
            if (first < 0) {
                return -1;
            }
            target[offset] = (byte) first;
            // After the first byte, only what is left in the buffer is copied, with no further
            // transfer. Example: with 64 bytes buffered and length 10, the first byte plus 9
            // copied bytes are returned as 10, and 54 bytes stay buffered.
            final int more = Math.min(count - position, length - 1);
            System.arraycopy(buffer, position, target, offset + 1, more);
            position += more;
            return more + 1;
        }
    }

    /**
     * Writes to the bulk OUT endpoint.
     */
    private static final class BulkOutputStream extends OutputStream {
        private final UsbDeviceConnection connection;
        private final UsbEndpoint endpoint;

        BulkOutputStream(final UsbDeviceConnection connection, final UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }

        @Override
        public void write(final int b) throws IOException {
            // A single byte goes through the array path, which costs one transfer per byte.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] data, final int offset, final int length) throws IOException {
            // The range is copied into a fresh array because this bulkTransfer overload always
            // starts at index 0 of the array it is given.
            final byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            // A short or failed transfer throws, so a partial write is never reported as success.
            if (connection.bulkTransfer(endpoint, chunk, length, TRANSFER_TIMEOUT_MILLIS) != length) {
                throw new IOException("USB write failed");
            }
        }
    }
}
