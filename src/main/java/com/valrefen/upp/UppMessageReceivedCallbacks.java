package com.valrefen.upp;

/**
 * Receives the messages a UppChannel has accepted, and its communication errors.
 */
public interface UppMessageReceivedCallbacks {
    void messageReceived(UppMessage message);

    void deviceCommError(String message, Exception e);
}
