package com.tellalix;

/**
 * The gateway could not be reached, or answered outside the CardEase protocol.
 */
public class CardEaseXMLCommunicationException extends Exception {
    CardEaseXMLCommunicationException(String message) {
        super(message);
    }

    CardEaseXMLCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
