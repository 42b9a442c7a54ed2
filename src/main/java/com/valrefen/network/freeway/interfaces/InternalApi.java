package com.valrefen.network.freeway.interfaces;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The parts of the Freeway client that the kernel, the replay engine and the reversal queue use.
 */
public interface InternalApi extends FreewayApi {
    StoreAndForward getStoreAndForward();

    /** Sends a stored request during a replay: no error callbacks, no forced offline. */
    TransactionResponse makeRequestForSaf(RequestBundle requestBundle) throws Exception;

    void runPendingReversals();

    void makeReversalRequest(RequestBundle requestBundle) throws Exception;

    void makeAcknowledgeRequest(RequestBundle requestBundle) throws IOException, URISyntaxException;

    Logger getLogger();
}
