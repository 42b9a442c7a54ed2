package com.valrefen.upp;

/**
 * Receives what the input handler reads from the device: ACK, NAK, bad frames, whole frames and
 * read errors.
 */
public interface UppInputMessageCallbacks {
    void handleAck();

    void handleNak();

    void handleInvalidChecksum();

    /**
     * @param message a whole frame, from STX to the LRC byte.
     */
    void handleMessage(byte[] message);

    void handleError(Exception e);
}
