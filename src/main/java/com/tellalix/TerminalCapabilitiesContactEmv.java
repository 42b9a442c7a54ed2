package com.tellalix;

/**
 * The contact EMV section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesContactEmv {
    String fallBack;
}
