// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.callback;

public interface LedPairingConfirmationCallback {
    void confirm();
    void cancel();
    void restartLedPairingSequence();
}
