package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addVerifyIdListener; called with the event's Parameters.
 */
public interface IVerifyIdListener {
    void onVerifyId(Parameters parameters);
}
