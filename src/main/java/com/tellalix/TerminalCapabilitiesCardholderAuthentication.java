package com.tellalix;

/**
 * The cardholder authentication section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesCardholderAuthentication {
    String cdcvm;
    String pinBypass;
    String offlinePin;
    String pinRetry;
    String onlinePin;
    String signature;
}
