package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addDeferredAuthorizationListener; called with the event's Parameters.
 */
public interface IDeferredAuthorizationListener {
    void onDeferredAuthorizationListener(Parameters parameters);
}
