package com.valrefen.poilib;

/**
 * The outcome of an authorization, as the device has to act on it.
 */
public enum AuthorizationStatus {
    ONLINE_APPROVAL,
    ONLINE_DECLINE,
    ONLINE_DECLINE_INVALID_PIN,
    ONLINE_DECLINE_TRY_CONTACT,
    ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED,
    ONLINE_REFERRAL,
    OFFLINE_APPROVAL,
    OFFLINE_DECLINE,
    LOCAL_APPROVAL,
    LOCAL_DECLINE;

    public boolean isApproved() {
        return this == ONLINE_APPROVAL || this == OFFLINE_APPROVAL || this == LOCAL_APPROVAL;
    }

    /** The host could not be reached, so the request was decided offline. */
    public boolean isFromCommFail() {
        return this == OFFLINE_APPROVAL || this == OFFLINE_DECLINE;
    }

    /**
     * An ACCEPT decision approves, anything else declines; offline requests give the offline
     * statuses. The decision is matched without regard to case.
     */
    public static AuthorizationStatus determineStatus(final boolean isOffline,
                                                      final String decision,
                                                      final String reasonCode) {
        final boolean accepted = "ACCEPT".equalsIgnoreCase(decision);
        if (isOffline) {
            return accepted ? OFFLINE_APPROVAL : OFFLINE_DECLINE;
        }
        return accepted ? ONLINE_APPROVAL : ONLINE_DECLINE;
    }
}
