package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addUserNotificationListener; called with the event's Parameters.
 */
public interface IUserNotificationListener {
    void onUserNotification(Parameters parameters);
}
