package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addDeviceUpdateListener; called with the event's Parameters.
 */
public interface IDeviceUpdateListener {
    void onDeviceUpdate(Parameters parameters);
}
