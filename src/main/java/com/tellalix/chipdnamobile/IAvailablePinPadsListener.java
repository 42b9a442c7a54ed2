package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addAvailablePinPadsListener; called with the event's Parameters.
 */
public interface IAvailablePinPadsListener {
    void onAvailablePinPads(Parameters parameters);
}
