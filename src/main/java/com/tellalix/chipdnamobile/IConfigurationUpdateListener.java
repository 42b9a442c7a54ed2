package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addConfigurationUpdateListener; called with the event's Parameters.
 */
public interface IConfigurationUpdateListener {
    void onConfigurationUpdateListener(Parameters parameters);
}
