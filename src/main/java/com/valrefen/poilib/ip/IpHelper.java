package com.valrefen.poilib.ip;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class IpHelper {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private IpHelper() { }

    /**
     * @return the connection, or null when the device cannot be reached or the port is no number
     */
    public static IpChannel connectToDevice(final String host, final String port, final Logger logger) {
        final Logger log = new LogShim(logger);
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), CONNECT_TIMEOUT_MILLIS);
            socket.setKeepAlive(true);
            return new IpChannel(socket);
        } catch (IOException | NumberFormatException e) {
            log.e("Could not connect to " + host + ":" + port, e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
            return null;
        }
    }
}
