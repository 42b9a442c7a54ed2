// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.callback;

import com.roam.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

public interface LedPairingCallback {
    void success();
    void notSupported();
    void fail();
    void canceled();
    void confirmLedSequence(List<LedSequence> ledSequenceList, LedPairingConfirmationCallback callback);
}
