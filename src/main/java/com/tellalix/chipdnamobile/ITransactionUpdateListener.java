package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addTransactionUpdateListener; called with the event's Parameters.
 */
public interface ITransactionUpdateListener {
    void onTransactionUpdateListener(Parameters parameters);
}
