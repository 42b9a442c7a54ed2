/*
 * Writes framed UPP messages and single ACK and NAK bytes to one output stream, logging each
 * through the debug logger. writeMessage, writeAck and writeNak are synchronized on the handler,
 * so the bytes of two writes cannot interleave. ignoreNextAckLogging sets a flag that the next
 * writeAck clears, silencing only that one "Sent ACK" line.
 */
package com.valrefen.upp;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames each message as STX, the two id digits, '.', the payload, ETX and the LRC (the XOR of
 * every byte after STX up to and including ETX), and writes ACK and NAK bytes.
 */
public class UppOutputMessageHandler implements AutoCloseable {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte[] ACK = {0x06};
    private static final byte[] NAK = {0x15};

    private final OutputStream out;
    private final UppMessageDebugLogger messageDebugLogger;
    private boolean ignoreNextAckLogging;

    public UppOutputMessageHandler(final OutputStream out, final UppMessageDebugLogger messageDebugLogger) {
        this.out = out;
        this.messageDebugLogger = messageDebugLogger;
    }

    public void setLogger(final Logger logger) {
        messageDebugLogger.setLogger(logger);
    }

    void ignoreNextAckLogging() {
        this.ignoreNextAckLogging = true;
    }

    /**
     * Builds the whole frame for an id and payload.
     */
    public static byte[] frame(final UppMessageId messageId, final byte[] payload) {
        final byte[] header = messageId.toString().getBytes(UppConstants.UPP_CHARSET);
        // Room for STX, header, payload, ETX and LRC; e.g. header "24." and a 2-byte payload give
        // 1 + 3 + 2 + 2 = 8 bytes.
        final byte[] frame = new byte[1 + header.length + payload.length + 2];
        int offset = 0;
        frame[offset++] = STX;
        System.arraycopy(header, 0, frame, offset, header.length);
        offset += header.length;
        System.arraycopy(payload, 0, frame, offset, payload.length);
        offset += payload.length;
        frame[offset++] = ETX;
        byte lrc = 0;
        // Starts at 1 to leave out STX; offset now points just past ETX, so ETX is included. E.g.
        // "24." with no payload: 0x32 ^ 0x34 ^ 0x2E ^ 0x03 = 0x2B.
        for (int i = 1; i < offset; i++) {
            lrc ^= frame[i];
        }
        frame[offset] = lrc;
        return frame;
    }

    public synchronized void writeMessage(final UppMessageId messageId, final byte[] payload) throws IOException {
        final byte[] frame = frame(messageId, payload);
        out.write(frame);
        out.flush();
        // Logged only after the write and flush succeed; an IOException skips the log. logMessage
        // drops the final LRC byte.
        messageDebugLogger.logMessage(frame, 0, frame.length);
    }

    public synchronized void writeAck() throws IOException {
        out.write(ACK);
        out.flush();
        if (!ignoreNextAckLogging) {
            messageDebugLogger.log(LogLevel.DEBUG, "Sent ACK");
        }
        // Cleared after every ACK, so one call silences at most one log line.
        ignoreNextAckLogging = false;
    }

    public synchronized void writeNak() throws IOException {
        out.write(NAK);
        out.flush();
        messageDebugLogger.log(LogLevel.DEBUG, "Sent NAK");
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
