package com.valrefen.network.freeway;

/**
 * How the void of an incomplete transaction was handled.
 */
public enum VoidResponseType {
    /** Nothing was voided. */
    NONE,
    /** The void or reversal was kept to be sent later. */
    OFFLINE,
    /** The void or reversal was sent, or answered. */
    ONLINE
}
