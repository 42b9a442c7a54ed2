/*
 * Stand-in for the IDTech device SDK (not served by any registry): the PIN entry callback.
 */
package com.idtechproducts.device;

public interface OnReceiverListenerPIN {
    void pinpadData(byte[] data);
}
