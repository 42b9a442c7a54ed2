package com.tellalix.chipdnamobile;

/**
 * A PIN pad the SDK drives.
 */
abstract class PinPad {
    /** How the card was read. */
    enum InterfaceType {
        Unknown,
        ContactEMV,
        ContactMag,
        ContactlessEMV,
        ContactlessMag
    }
}
