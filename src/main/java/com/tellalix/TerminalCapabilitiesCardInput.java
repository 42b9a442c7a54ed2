package com.tellalix;

/**
 * The card input section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesCardInput {
    String keyed;
    String magstripe;
    String contactEMV;
    String contactlessEMV;
}
