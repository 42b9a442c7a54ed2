package com.valrefen.network.freeway.interfaces;

import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;

/**
 * Observes the requests and reversals a FreewayApi sends. The id returned before a call is handed
 * back after it; a null id skips the after-call.
 */
public interface FreewayApiHook {
    String beforeRequest(RequestBundle requestBundle);

    void afterResponse(String callId, TransactionResponse response);

    String beforeReversal(RequestBundle requestBundle);

    void afterReversal(String callId, boolean success, PosSyncId posSyncId, int posSyncAttemptNum);
}
