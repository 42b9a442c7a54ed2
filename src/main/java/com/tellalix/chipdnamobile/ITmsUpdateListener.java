package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addTmsUpdateListener; called with the event's Parameters.
 */
public interface ITmsUpdateListener {
    void onTmsUpdate(Parameters parameters);
}
