package com.tellalix;

/**
 * The 3-D Secure section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesThreeDSecure {
    String visa;
    String mastercard;
    String threeDSecureVersion1;
    String threeDSecureVersion2;
    String amex;
}
