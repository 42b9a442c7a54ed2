package com.tellalix;

/**
 * The generic section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesGeneric {
    String attendedType;
    String deviceType;
    String mobilePos;
    String premises;
}
