package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.interfaces.InternalApi;

/**
 * Holds the reversal of a request while its outcome is unknown, and sends it before the next
 * request when that outcome stayed unknown.
 */
public interface ReversalQueue {
    /**
     * Sends the queued reversal, if any.
     *
     * @return true when nothing is left to reverse
     */
    boolean attemptPendingReversal(InternalApi api);

    void addReversalToQueue(RequestBundle requestBundle) throws Exception;

    void clearQueue();

    int getRetryCount();
}
