package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addSignatureVerificationListener; called with the event's Parameters.
 */
public interface ISignatureVerificationListener {
    void onSignatureVerification(Parameters parameters);
}
