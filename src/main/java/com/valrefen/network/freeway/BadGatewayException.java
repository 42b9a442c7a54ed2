package com.valrefen.network.freeway;

/**
 * The gateway answered 502; the message is its error body.
 */
class BadGatewayException extends Exception {
    BadGatewayException(String message) {
        super(message);
    }
}
