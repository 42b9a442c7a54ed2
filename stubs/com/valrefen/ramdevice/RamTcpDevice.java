// Stand-in for a RAM payment device (no device here): the device end of the IP link.
package com.valrefen.ramdevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A SimulatedRamDevice listening on 127.0.0.1: each message comes as a two-byte big-endian length
 * and the message; each reply goes back the same way, without ACKs.
 */
public class RamTcpDevice implements SimulatedRamDevice.Host, AutoCloseable {
    private final ServerSocket server;
    private final SimulatedRamDevice device = new SimulatedRamDevice(this);
    private volatile OutputStream out;

    public RamTcpDevice() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "simulated-ram-device-ip");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public SimulatedRamDevice getDevice() {
        return device;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    device.handle(message);
                }
            } catch (IOException e) {
                out = null;
            }
        }
    }

    @Override
    public synchronized void send(byte[] payload) {
        OutputStream stream = out;
        if (stream == null) {
            return;
        }
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        try {
            stream.write(frame);
            stream.flush();
            // replies go out apart, as from a device
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            out = null;
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
