package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addForceAcceptanceListener; called with the event's Parameters.
 */
public interface IForceAcceptanceListener {
    void onForceAcceptance(Parameters parameters);
}
