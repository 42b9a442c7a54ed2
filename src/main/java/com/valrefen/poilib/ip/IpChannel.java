/*
 * Wraps a connected socket and fetches its streams once, so every caller shares the same pair;
 * close shuts the socket and both streams.
 */
package com.valrefen.poilib.ip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An open TCP connection to a device.
 */
public class IpChannel {
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    /**
     * getInputStream throws IOException when the socket is not connected.
     */
    public IpChannel(final Socket socket) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    public void close() throws IOException {
        socket.close();
    }
}
