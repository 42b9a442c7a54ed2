/*
 * Opens an IP socket to a payment terminal, wraps its streams in a UPP channel, and returns a
 * UppDeviceDriver bound to that channel. Each connecting path calls IpHelper.connectToDevice, then
 * builds the channel with debug-logging input and output handlers. It then sends a SOFT_RESET with
 * the stop-action payload as a probe. If that write returns false, the channel is closed and
 * cleared and the device is rejected. The channel field is shared state: every connecting path
 * replaces it, and getChannel and the driver factory that takes an IpChannel read it later, so a
 * connection must succeed before either is used.
 */
package com.valrefen.upp.ip;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.ip.IpChannel;
import com.valrefen.poilib.ip.IpDeviceProperties;
import com.valrefen.poilib.ip.IpEventCallbacks;
import com.valrefen.poilib.ip.IpHelper;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.UppChannel;
import com.valrefen.upp.UppDeviceDriver;
import com.valrefen.upp.UppInputMessageStreamHandler;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppOutputMessageHandler;

import java.io.InputStream;
import java.io.OutputStream;

public class UppIpDevice extends AbstractUppDevice {
    /**
     * Set by setupChannel or connect, and reset to null when the soft-reset probe fails, so it is
     * null before any connection and after a rejected one.
     */
    private UppChannel channel;
    private final IpDeviceProperties props;
    private final Logger logger;

    @Deprecated
    public UppIpDevice(IpDeviceProperties deviceIpProperties) {
        this(deviceIpProperties, null);
    }

    public UppIpDevice(final IpDeviceProperties deviceIpProperties, final Logger logger) {
        this.props = deviceIpProperties;
        // The field always holds a new LogShim, so it is non-null even when the deprecated
        // one-argument constructor passes null.
        this.logger = new LogShim(logger);
    }

    @Override
    public PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError {
        // This local IpChannel shadows the UppChannel field, which is why the field is reached
        // through this.channel below.
        IpChannel channel = IpHelper.connectToDevice(props.getHost(), props.getPort(), logger);

        // A null result means the socket could not be opened, which is reported as SOCKET_ERROR
        // rather than as an unsupported device.
        if (channel == null) {
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to IP socket");
        }

        setupChannel(channel.getInput(), channel.getOutput());
        // The driver is built before the probe so it holds the same channel instance that the
        // probe writes to.
        UppDeviceDriver driver = new UppDeviceDriver(this.channel, this);

        // The soft reset doubles as a handshake: if the write fails, the channel is closed and
        // nulled so getChannel cannot hand out a dead channel, and the device is reported as
        // INVALID_DEVICE.
        if (!this.channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            this.channel.close();
            this.channel = null;
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        } else {
            return driver;
        }
    }

    @Deprecated
    public PoiDeviceDriver getDeviceDriver(final LocalStorage localStorage,
                                           final String tmsUrlPath) throws PoiDeviceConnectionError {
        // Forwards the instance LogShim as the logger, not a caller-supplied one.
        return getDeviceDriver(localStorage, tmsUrlPath, logger);
    }

    private void setupChannel(InputStream inputStream, OutputStream outputStream) {
        final UppInputMessageStreamHandler inputHandler = new UppInputMessageStreamHandler(inputStream, new UppMessageDebugLogger(true));
        final UppOutputMessageHandler outputHandler = new UppOutputMessageHandler(outputStream, new UppMessageDebugLogger(false));

        // Both stream handlers are combined into one channel with 3000 as its third argument, and
        // the channel gets the instance logger so its output goes through the LogShim.
        this.channel = new UppChannel(inputHandler, outputHandler, 3000);
        this.channel.setLogger(logger);
    }

    /**
     * Get device properties
     *
     * @return IP device properties
     */
    @Override
    public PoiDeviceProperties getProperties() {
        return props;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public PoiDeviceDriver getDeviceDriver(final Logger logger) throws PoiDeviceConnectionError {
        // The logger argument is ignored, and the no-argument variant with the instance logger
        // runs instead.
        return getDeviceDriver();
    }

    @Deprecated
    public PoiDeviceDriver getDeviceDriver(final LocalStorage localStorage,
                                           final String tmsUrlPath,
                                           final Logger logger) throws PoiDeviceConnectionError {
        // Unlike the no-argument variant, this passes the caller's logger to IpHelper directly,
        // without the LogShim wrapper.
        IpChannel channel = IpHelper.connectToDevice(props.getHost(), props.getPort(), logger);

        if (channel == null) {
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to IP socket");
        }

        setupChannel(channel.getInput(), channel.getOutput());
        // Same probe sequence as the no-argument variant, but the driver also receives the local
        // storage and TMS path.
        UppDeviceDriver driver = new UppDeviceDriver(localStorage, this.channel, this, tmsUrlPath);

        if (!this.channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
            this.channel.close();
            this.channel = null;
            throw new PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.");
        } else {
            return driver;
        }
    }

    @Deprecated
    public void connect(final IpEventCallbacks callbacks, final Logger logger) {
        // Callback-based variant: failures go to onUnableToConnect instead of throwing, both for a
        // failed socket and for a failed soft-reset probe.
        IpChannel channel = IpHelper.connectToDevice(props.getHost(), props.getPort(), logger);

        if (channel == null) {
            callbacks.onUnableToConnect();
        } else {
            final UppInputMessageStreamHandler inputHandler = new UppInputMessageStreamHandler(channel.getInput(), new UppMessageDebugLogger(true));
            final UppOutputMessageHandler outputHandler = new UppOutputMessageHandler(channel.getOutput(), new UppMessageDebugLogger(false));

            // Built inline rather than through setupChannel, so this channel gets no setLogger
            // call.
            this.channel = new UppChannel(inputHandler, outputHandler, 3000);

            if (this.channel.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD)) {
                // onConnected receives the raw IpChannel, not the UppChannel built around it.
                callbacks.onConnected(this, channel);
            } else {
                this.channel.close();
                this.channel = null;
                callbacks.onUnableToConnect();
            }
        }
    }

    @Deprecated
    public UppDeviceDriver getDeviceDriver(final LocalStorage localStorage,
                                           final IpChannel channel,
                                           final String tmsUrlPath) {

        // Builds the driver on the channel stored by an earlier successful connect or
        // getDeviceDriver call, so one of those must have run first.
        return new UppDeviceDriver(localStorage, this.channel, this, tmsUrlPath);
    }

    @Deprecated
    public UppChannel getChannel() {
        return channel;
    }
}
