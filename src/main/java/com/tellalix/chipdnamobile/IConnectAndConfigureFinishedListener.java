package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addConnectAndConfigureFinishedListener; called with the event's Parameters.
 */
public interface IConnectAndConfigureFinishedListener {
    void onConnectAndConfigureFinished(Parameters parameters);
}
