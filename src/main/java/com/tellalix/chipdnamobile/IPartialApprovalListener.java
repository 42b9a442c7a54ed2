package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addPartialApprovalListener; called with the event's Parameters.
 */
public interface IPartialApprovalListener {
    void onPartialApproval(Parameters parameters);
}
