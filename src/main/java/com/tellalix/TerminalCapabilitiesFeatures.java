package com.tellalix;

/**
 * The features section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesFeatures {
    String printer;
    String screen;
    String digitalSignature;
    String endOfDayTipping;
    String onDeviceTipping;
    String voiceReferral;
    String partialReversal;
    String partialAuth;
    String multiCurrency;
    String cardCapture;
    String dcc;
    String receipt;
}
