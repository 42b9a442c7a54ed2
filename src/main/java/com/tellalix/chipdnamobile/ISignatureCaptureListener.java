package com.tellalix.chipdnamobile;

/**
 * Registered with ChipDnaMobile.addSignatureCaptureListener; called with the event's Parameters.
 */
public interface ISignatureCaptureListener {
    void onSignatureCapture(Parameters parameters);
}
