package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addTransactionFinishedListener; called with the event's Parameters.
 */
public interface ITransactionFinishedListener {
    void onTransactionFinishedListener(Parameters parameters);
}
