package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.ByteUtil;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.io.Closeable;
import java.util.Arrays;

/**
 * Channel for receiving and sending raw messages with the UPP device. Responsible for handling
 * acknowledgement with the device, and delivering received messages.
 */
public final class UppChannel implements UppInputMessageCallbacks,
        AutoCloseable {

    /**
     * Milliseconds to wait for an ACK or NAK after each write attempt.
     */
    public static final int WRITE_TIMEOUT_MILLIS_DEFAULT = 3 * 1000;
    /**
     * Total send attempts per message, including the first.
     */
    private static final int MAX_RETRIES = 3;

    // A message identical to the last received one is dropped as a duplicate when it arrives
    // within this window.
    private static final long MESSAGE_REPLAY_WINDOW_MILLIS = 5000;

    private final UppInputMessageHandler in;
    private final UppOutputMessageHandler out;
    private final int writeTimeout;
    private final UppRxTimeoutTimer uppRxTimeoutTimer;
    private final Object messageWriteLock;
    // Reports an error when an expected response does not arrive in time.
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final UppOnRxTimeout uppOnRxTimeout = () -> {
        // Reported through the normal error path with code 8004 when the receive timer expires.
        handleError(new PoiLibFailureException("Did not receive response!",
                8004));
    };
    /**
     * Discards output until setLogger is called.
     */
    private Logger logger = new LogShim(null);

    private UppMessageReceivedCallbacks messageReceivedCallbacks;
    /**
     * Last accepted incoming message, used to drop repeats. Null means no repeat will match.
     */
    private byte[] lastRxMessage;
    private final AsyncBooleanEvent writeAcknowledgedEvent;
    /**
     * Holds a deadline, receive time plus MESSAGE_REPLAY_WINDOW_MILLIS, not the receive time
     * itself.
     */
    private long lastRxTimestamp;
    private Closeable channelSocket = null;

    UppChannel(UppInputMessageHandler in,
               UppOutputMessageHandler out,
               int writeTimeout,
               UppRxTimeoutTimer uppRxTimeoutTimer) {
        this.in = in;
        this.out = out;
        this.writeTimeout = writeTimeout;
        this.uppRxTimeoutTimer = uppRxTimeoutTimer;
        uppRxTimeoutTimer.addUppOnRxTimeout(uppOnRxTimeout);
        this.messageWriteLock = new Object();
        this.lastRxMessage = new byte[0];
        this.writeAcknowledgedEvent = new AsyncBooleanEvent();
        this.lastRxTimestamp = 0L;
        // Callbacks are set before start so no early message is missed. Until
        // setMessageReceivedCallbacks is called, an incoming message makes handleMessage throw.
        in.setCallbacks(this);
        in.start();
    }

    public UppChannel(UppInputMessageHandler in,
                      UppOutputMessageHandler out,
                      int writeTimeout) {
        this(in, out, writeTimeout, new UppRxTimeoutTimer());
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        in.setLogger(logger);
        out.setLogger(this.logger);
    }

    /**
     * Provides access to the logger if low level communication needs to write to the log directly.
     */
    public Logger getLogger() {
        return this.logger;
    }

    void setMessageReceivedCallbacks(UppMessageReceivedCallbacks messageReceivedCallbacks) {
        this.messageReceivedCallbacks = messageReceivedCallbacks;
    }

    /**
     * A socket may be needed for some transport functionalities. Adding it as a dependency here
     * allows for the {@link #close()} method to clean up the socket if needed.
     */
    public void setChannelSocket(Closeable channelSocket) {
        this.channelSocket = channelSocket;
    }

    /**
     * Suppresses logging of the next ACK in both directions before sending.
     */
    boolean writeMessageIgnoreLoggingAck(UppMessageId messageId, byte[] payload) {
        this.in.ignoreNextAckLogging();
        this.out.ignoreNextAckLogging();
        return this.writeMessage(messageId, payload);
    }

    /**
     * Writes a message to the Upp device and waits for its acknowledgement, retransmitting on NAK
     * or timeout. Writes are serialized by a lock.
     *
     * @param messageId identifies the type of ID to send
     * @param payload bytes to send to the device
     *
     * @return True to indicate the message was sent and acknowledged. This doesn't mean the command
     * fully completed successfully.
     * False indicates a failure was detected on communications or the other side cannot be reached.
     */
    public boolean writeMessage(UppMessageId messageId, byte[] payload) {
        // Only one write may be in flight, because the single writeAcknowledgedEvent must match
        // one outstanding message.
        synchronized (this.messageWriteLock) {
            for (int i = MAX_RETRIES; i > 0; i--) {
                try {
                    // Reset before each attempt so a result left over from the previous attempt is
                    // not taken as this one's.
                    this.writeAcknowledgedEvent.reset();
                    this.out.writeMessage(messageId, payload);

                    // Result codes: 1 for ACK, 0 for NAK, -1 for timeout. Any other value also
                    // falls through to the next attempt.
                    int result = this.writeAcknowledgedEvent.getResult(this.writeTimeout);
                    switch (result) {
                        case 1:
                            // Once our message is acknowledged, a response equal to the previous
                            // one is accepted rather than dropped as a duplicate.
                            this.lastRxMessage = null;  // Clear the dupe prevention list
                            // Starts or ignores when there aren't any receiving timeouts
                            int timeout = messageId.getResponseTimeoutSecs();
                            // Messages with a response timeout of zero or less start no receive
                            // timer.
                            if (timeout > 0) {
                                this.logger.d("Message expects a response within " + timeout +
                                        " seconds.");
                                this.uppRxTimeoutTimer.startOrIgnore(timeout);
                            }
                            return true; // exit: message sent and acknowledged successfully.
                        case 0:
                            this.logger.log(LogLevel.DEBUG, "Got NAK, retransmitting.");
                            break;
                        case -1:
                            this.logger.log(LogLevel.DEBUG, "Timed out waiting for ACK, " +
                                    "retransmitting.");
                            break;
                    }
                } catch (Exception e) {
                    this.logger.e("Broken UppChannel", e);
                    return false;
                }
            }
        }
        // Reached after MAX_RETRIES NAKs or ACK timeouts.
        return false;
    }

    @Override
    public void handleAck() {
        // Any ACK or NAK clears the duplicate memory, so the next message is always accepted.
        this.lastRxMessage = null;
        if (!this.writeAcknowledgedEvent.setResult(true)) {
            this.logger.w("Failed to set writeAcknowledgedEvent");
        }
    }

    @Override
    public void handleNak() {
        this.lastRxMessage = null;
        if (!this.writeAcknowledgedEvent.setResult(false)) {
            this.logger.w("Failed to set writeAcknowledgedEvent");
        }
    }

    @Override
    public void handleInvalidChecksum() {
        this.logger.log(LogLevel.WARN, "Received invalid checksum from device!");
        try {
            this.out.writeNak();
        } catch (Exception e) {
            this.messageReceivedCallbacks.deviceCommError("Failed to write NAK to device!", e);
        }
    }

    @Override
    public void handleMessage(byte[] message) {
        // A dropped duplicate is not ACKed again and does not stop the receive timer. Only
        // byte-identical messages arriving before the deadline are dropped.
        if (System.currentTimeMillis() <= this.lastRxTimestamp &&
                Arrays.equals(message, this.lastRxMessage)) {
            this.logger.log(LogLevel.DEBUG, "Dropped duplicate RX message!");
            return;
        }
        // Any accepted message stops the pending response timer.
        this.uppRxTimeoutTimer.stop();
        // Copied so later changes to the caller's array cannot affect duplicate detection.
        this.lastRxMessage = ByteUtil.copy(message);
        this.lastRxTimestamp = System.currentTimeMillis() + MESSAGE_REPLAY_WINDOW_MILLIS;
        try {
            // The ACK goes out before dispatch. If it cannot be written, the message is reported
            // as a comm error and never delivered.
            this.out.writeAck();
        } catch (Exception e) {
            this.messageReceivedCallbacks.deviceCommError("Failed to write ACK to device!", e);
            return;
        }

        final UppMessageId messageId = UppMessageId.getId(message, 1);
        // Drops four leading and two trailing framing bytes. For example, a 10-byte message yields
        // 4 data bytes at offsets 4 to 7.
        final ImmutableByteBuffer data = ImmutableByteBuffer.create(message, 4, message.length - 6);
        final UppMessageReceivedCallbacks messageReceivedCallbacks = this.messageReceivedCallbacks;
        if (messageReceivedCallbacks == null) {
            throw new IllegalStateException("Must have messageReceivedCallbacks attached!");
        }
        messageReceivedCallbacks.messageReceived(new UppMessage(messageId, data));
    }

    @Override
    public void handleError(Exception e) {
        this.logger.e(e.getMessage(), e);

        final UppMessageReceivedCallbacks messageReceivedCallbacks = this.messageReceivedCallbacks;
        if (messageReceivedCallbacks == null) {
            this.logger.log(LogLevel.ERROR, "Must have messageReceivedCallbacks attached!");
        } else {
            messageReceivedCallbacks.deviceCommError("Error with UPP channel communication: ",
                    e);
        }
    }

    /**
     * Disconnects communication with the UPP device.
     */
    @Override
    public void close() {
        // The timeout handler is detached before the streams are closed.
        uppRxTimeoutTimer.removeUppOnRxTimeout(this.uppOnRxTimeout);
        // Each resource is closed in its own try so one failure does not leave the others open.
        try {
            this.out.close();
        } catch (Exception e) {
            this.logger.log(LogLevel.WARN,
                    "Error closing output stream! Message: " + e.getMessage());
        }

        try {
            this.in.close();
        } catch (Exception e) {
            this.logger.log(LogLevel.WARN,
                    "Error closing input stream! Message: " + e.getMessage());
        }

        final Closeable channelSocket = this.channelSocket;
        if (channelSocket != null) {
            try {
                channelSocket.close();
            } catch (Exception e) {
                this.logger.log(LogLevel.WARN,
                        "Error closing channel socket! Message: " + e.getMessage());
            }
        }
    }
}
