/*
 * Turns the raw byte stream of a UPP device into ACK, NAK, checksum-failure and whole-frame
 * callbacks. start() launches a daemon thread that loops on the subclass's readIntoBuffer and
 * passes each chunk to handleBytes, which drives a three-state parser. Frame bytes build up in one
 * reused buffer across chunks, so a frame may span several reads. Every byte and read error goes
 * to callbacks, so setCallbacks must come before start.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;

import java.io.IOException;

/**
 * Reads bytes on its own thread and frames them. Outside a frame 0x06 is an ACK and 0x15 a NAK.
 * A frame runs from STX (0x02) to ETX (0x03) and is followed by its LRC byte, the XOR of every
 * byte after STX up to and including ETX. Good frames are handed on whole, STX to LRC.
 */
public abstract class UppInputMessageHandler implements AutoCloseable {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;

    protected final byte[] readBuffer = new byte[8192];
    /**
     * Caps one frame, STX through LRC, at 64 KiB; anything longer is dropped.
     */
    private final byte[] currentMessageBuffer = new byte[64 * 1024];
    private final UppMessageDebugLogger messageDebugLogger;
    private final Thread thread = new Thread(this::readLoop, "UppInputMessageHandler");

    private UppInputMessageCallbacks callbacks;
    private int currentMessageLength;
    /**
     * XOR of every frame byte after STX; kept as an int, but only its low byte is compared with
     * the LRC.
     */
    private int currentLrc;
    private ReadState readState = ReadState.WAIT_MESSAGE_START;
    private volatile boolean running;
    /**
     * Hides the debug line for just the next ACK; cleared by that ACK.
     */
    private volatile boolean ignoreNextAckLogging;

    private enum ReadState {
        WAIT_MESSAGE_START,
        WAIT_MESSAGE_END,
        WAIT_LRC
    }

    protected UppInputMessageHandler(final UppMessageDebugLogger messageDebugLogger) {
        this.messageDebugLogger = messageDebugLogger;
        this.thread.setDaemon(true);
    }

    /**
     * Fills readBuffer from index 0 and returns the count, or a negative number at end of stream.
     */
    protected abstract int readIntoBuffer() throws IOException;

    protected abstract void closeInternal() throws IOException;

    void setCallbacks(final UppInputMessageCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setLogger(final Logger logger) {
        messageDebugLogger.setLogger(logger);
    }

    void ignoreNextAckLogging() {
        this.ignoreNextAckLogging = true;
    }

    void start() {
        running = true;
        thread.start();
    }

    @Override
    public void close() throws IOException {
        // Cleared before closeInternal so that the read failing because of the close ends the loop
        // without a handleError call.
        running = false;
        closeInternal();
    }

    private void readLoop() {
        while (running) {
            try {
                final int len = readIntoBuffer();
                if (len < 0) {
                    // Turns end of stream into an error so it is reported through the same path as
                    // a failed read.
                    throw new IOException("Got end of stream! Should not have been closed...");
                }
                handleBytes(len);
            } catch (Exception e) {
                // A read error after close is the close itself and is not reported.
                if (running) {
                    // Cleared before the callback so each failure is reported once and the loop
                    // then exits.
                    running = false;
                    callbacks.handleError(e);
                }
            }
        }
    }

    /**
     * Parses readBuffer[0, len); readState and the partial frame persist between calls, so a frame
     * split across reads is finished on a later call.
     */
    void handleBytes(final int len) {
        for (int i = 0; i < len; i++) {
            final byte b = readBuffer[i];
            switch (readState) {
                case WAIT_MESSAGE_START:
                    handleWaitingForMessageStart(b);
                    break;
                case WAIT_MESSAGE_END:
                    handleWaitingForMessageEnd(b);
                    break;
                case WAIT_LRC:
                    handleLrc(b);
                    break;
            }
        }
    }

    private void handleWaitingForMessageStart(final byte b) {
        if (b == ACK) {
            if (!ignoreNextAckLogging) {
                messageDebugLogger.log(LogLevel.DEBUG, "Got ACK");
            }
            // Cleared on every ACK, so at most one log line is skipped.
            ignoreNextAckLogging = false;
            callbacks.handleAck();
        } else if (b == NAK) {
            messageDebugLogger.log(LogLevel.DEBUG, "Got NAK");
            callbacks.handleNak();
        } else if (b == STX) {
            startMessage();
        } else {
            messageDebugLogger.log(LogLevel.WARN, "Dropping invalid out of message byte: " + b);
        }
    }

    private void startMessage() {
        currentMessageLength = 0;
        currentLrc = 0;
        currentMessageBuffer[currentMessageLength++] = STX;
        readState = ReadState.WAIT_MESSAGE_END;
    }

    private void handleWaitingForMessageEnd(final byte b) {
        if (b == STX) {
            messageDebugLogger.log(LogLevel.DEBUG,
                    "Got unexpected start of message while reading a message of length: " + currentMessageLength);
            // A new STX throws away the partial frame and starts again from it.
            startMessage();
            return;
        }
        // One byte is kept free for the LRC.
        if (currentMessageLength >= currentMessageBuffer.length - 1) {
            messageDebugLogger.log(LogLevel.WARN,
                    "Dropping message exceeding buffer size of " + currentMessageBuffer.length);
            // The rest of the dropped frame up to the next STX is then handled as out-of-frame
            // bytes.
            readState = ReadState.WAIT_MESSAGE_START;
            return;
        }
        // The check above stops storing once 65535 bytes are held, which leaves index 65535 for
        // the LRC.
        currentMessageBuffer[currentMessageLength++] = b;
        currentLrc ^= b;
        if (b == ETX) {
            readState = ReadState.WAIT_LRC;
        }
    }

    private void handleLrc(final byte b) {
        readState = ReadState.WAIT_MESSAGE_START;
        currentMessageBuffer[currentMessageLength++] = b;
        // E.g. for STX "11." ETX the XOR of 0x31, 0x31, 0x2E and 0x03 is 0x2D, so the next byte
        // must be 0x2D.
        if ((byte) currentLrc != b) {
            callbacks.handleInvalidChecksum();
            return;
        }
        messageDebugLogger.logMessage(currentMessageBuffer, 0, currentMessageLength);
        // Copied out because currentMessageBuffer is overwritten by the next frame.
        final byte[] message = new byte[currentMessageLength];
        System.arraycopy(currentMessageBuffer, 0, message, 0, currentMessageLength);
        callbacks.handleMessage(message);
    }
}
