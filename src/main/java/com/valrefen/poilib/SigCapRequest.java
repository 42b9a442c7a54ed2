package com.valrefen.poilib;

/**
 * Asks the card holder to sign on the device.
 */
public class SigCapRequest {
}
