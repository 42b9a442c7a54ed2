package com.valrefen.poilib;

/**
 * How a device goes on after the POS has seen the card data.
 */
public enum DeviceBehavior {
    FORCE_POS_TO_CONTINUE,
    ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA
}
