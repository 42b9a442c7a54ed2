/*
 * Stand-in for the IDTech device SDK (not served by any registry): the callbacks the reader
 * raises. Called members only.
 */
package com.idtechproducts.device;

public interface OnReceiverListener {
    void emvTransactionData(IDTEMVData emvData);

    void deviceConnected();

    void deviceDisconnected();
}
