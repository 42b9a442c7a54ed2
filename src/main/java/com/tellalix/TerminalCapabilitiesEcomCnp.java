package com.tellalix;

/**
 * The e-commerce / card-not-present section of TerminalCapabilities: each value as given in the Parameters, null when
 * never given.
 */
class TerminalCapabilitiesEcomCnp {
    String ecomUrl;
    String csc;
    String avs;
}
