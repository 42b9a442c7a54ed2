package com.valrefen.upp;

/**
 * Called when an awaited device response did not arrive in time.
 */
public interface UppOnRxTimeout {
    void onRxTimeout();
}
