package com.tellalix;

/**
 * The contactless section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesContactless {
    String magstripe;
    String singleTap;
    String fallForward;
}
