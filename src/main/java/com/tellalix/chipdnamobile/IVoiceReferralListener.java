package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addVoiceReferralListener; called with the event's Parameters.
 */
public interface IVoiceReferralListener {
    void onVoiceReferral(Parameters parameters);
}
