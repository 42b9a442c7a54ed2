/*
 * Tests the framing layer that carries messages between the driver and a payment device over a
 * loopback TCP socket. connect wires a UppChannel to the socket's streams and sends its two
 * callbacks into blocking queues, so each test can wait, with a time limit, for a delivered
 * message or a reported error. One test talks to UppDeviceStandIn. The others act as the device by
 * hand through a ServerSocket: they write raw frames built by UppOutputMessageHandler.frame and
 * read the single-byte replies and the resends that the channel produces.
 */
package com.valrefen.upp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.uppdevice.UppDeviceStandIn;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UppChannelTest {
    /**
     * Filled by the messageReceived callback and drained with poll, which waits up to the given
     * time and returns null if nothing came.
     */
    private final LinkedBlockingQueue<UppMessage> received = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
    private UppChannel channel;
    private Socket socket;

    /**
     * Keeps the socket and channel in fields for tearDown. writeTimeout goes straight to
     * UppChannel: 3000 in most tests, and 100 where the device is meant to stay silent.
     */
    private UppChannel connect(final int port, final int writeTimeout) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        channel = new UppChannel(new UppInputMessageStreamHandler(socket.getInputStream(), new UppMessageDebugLogger(true)),
                new UppOutputMessageHandler(socket.getOutputStream(), new UppMessageDebugLogger(false)), writeTimeout);
        channel.setMessageReceivedCallbacks(new UppMessageReceivedCallbacks() {
            @Override
            public void messageReceived(final UppMessage message) {
                received.add(message);
            }

            @Override
            public void deviceCommError(final String message, final Exception e) {
                errors.add(e);
            }
        });
        return channel;
    }

    @After
    public void tearDown() {
        if (channel != null) {
            channel.close();
        }
    }

    @Test
    public void requestIsFramedAndAnswerParsed() throws Exception {
        try (UppDeviceStandIn device = new UppDeviceStandIn()) {
            connect(device.start(), 3000);

            assertTrue(channel.writeMessage(UppMessageId.VARIABLE_READ, "00000100".getBytes(StandardCharsets.US_ASCII)));

            final UppMessage answer = received.poll(5, TimeUnit.SECONDS);
            assertEquals(UppMessageId.VARIABLE_READ, answer.getId());
            assertEquals("20000100Unified Payment Platform", answer.getData().parseAsString(StandardCharsets.US_ASCII));
            assertEquals("29.00000100", device.getReceivedMessages().get(0));
        }
    }

    @Test
    public void badChecksumIsNakedAndRepeatIsDroppedOnce() throws Exception {
        // Port 0 lets the system pick a free port. connect may run before accept because the
        // backlog of 1 holds the pending connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            connect(server.getLocalPort(), 3000);
            try (Socket device = server.accept()) {
                final OutputStream toDriver = device.getOutputStream();
                final InputStream fromDriver = device.getInputStream();
                // frame yields the bytes the channel itself would send, so the test can act as the
                // device without hard-coding the frame layout.
                final byte[] frame = UppOutputMessageHandler.frame(UppMessageId.CARD_STATUS, new byte[]{'1'});

                final byte[] corrupted = frame.clone();
                // Flips bit 0 of the final byte, which the test treats as the checksum, and leaves
                // the rest of the frame intact.
                corrupted[corrupted.length - 1] ^= 0x01;
                toDriver.write(corrupted);
                // 0x15 is ASCII NAK; read blocks until the channel answers.
                assertEquals(0x15, fromDriver.read());
                assertNull(received.poll(200, TimeUnit.MILLISECONDS));

                toDriver.write(frame);
                // 0x06 is ASCII ACK.
                assertEquals(0x06, fromDriver.read());
                final UppMessage message = received.poll(5, TimeUnit.SECONDS);
                assertEquals(UppMessageId.CARD_STATUS, message.getId());
                assertArrayEquals(new byte[]{'1'}, message.getData().toArray());

                // The same frame again at once is a repeat: neither acknowledged nor delivered.
                toDriver.write(frame);
                assertNull(received.poll(300, TimeUnit.MILLISECONDS));
                // Checked only after the 300 ms poll, so any ACK the channel had sent would
                // already be waiting.
                assertEquals(0, fromDriver.available());
            }
        }
    }

    @Test
    public void unacknowledgedWriteIsSentThreeTimesThenFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            connect(server.getLocalPort(), 100);
            try (Socket device = server.accept()) {
                // Nothing on the device side reads or answers before this call returns. The call
                // therefore blocks through every attempt, and the frames wait in the socket
                // buffer; false means no ACK came within the 100 ms timeout.
                assertFalse(channel.writeMessage(UppMessageId.STATUS, UppMessageConstants.EMPTY_PAYLOAD));
                final byte[] frame = UppOutputMessageHandler.frame(UppMessageId.STATUS, UppMessageConstants.EMPTY_PAYLOAD);
                final byte[] sent = new byte[frame.length * 3];
                int read = 0;
                // One read may return fewer bytes than asked, so this loops until exactly three
                // frames' worth are in.
                while (read < sent.length) {
                    read += device.getInputStream().read(sent, read, sent.length - read);
                }
                // Each slice must equal the frame byte for byte, so every attempt resent the same
                // frame.
                for (int i = 0; i < 3; i++) {
                    final byte[] copy = new byte[frame.length];
                    System.arraycopy(sent, i * frame.length, copy, 0, frame.length);
                    assertArrayEquals(frame, copy);
                }
            }
        }
    }

    @Test
    public void deviceClosingTheConnectionIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            connect(server.getLocalPort(), 3000);
            // Accepting and closing at once gives the channel's reader an end of stream, which the
            // channel reports through deviceCommError.
            server.accept().close();

            final Exception error = errors.poll(5, TimeUnit.SECONDS);
            // String.valueOf puts the actual value into the failure message, or null when nothing
            // came within 5 s.
            assertTrue(String.valueOf(error), error instanceof IOException);
        }
    }
}
