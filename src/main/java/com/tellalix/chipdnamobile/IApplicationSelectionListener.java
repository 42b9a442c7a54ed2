package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addApplicationSelectionListener; called with the event's Parameters.
 */
public interface IApplicationSelectionListener {
    void onApplicationSelection(Parameters parameters);
}
