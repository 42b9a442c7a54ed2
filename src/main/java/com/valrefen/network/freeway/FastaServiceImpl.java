/*
 * runAcknowledgement first tells store-and-forward, on the calling thread, that an online request
 * succeeded, then queues the acknowledge call on the executor and returns at once. A failed
 * acknowledgement is only logged. The logger starts as a LogShim over null, and setLogger replaces
 * it with a shim over the given logger.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.util.concurrent.ExecutorService;

/**
 * Sends the acknowledgement in the background, so the payment answer is not held up, and records
 * the successful online request for the offline rules.
 */
final class FastaServiceImpl implements FastaService {
    private final StoreAndForward storeAndForward;
    private final ExecutorService executor;
    private Logger logger = new LogShim(null);

    FastaServiceImpl(StoreAndForward storeAndForward, ExecutorService executor) {
        this.storeAndForward = storeAndForward;
        this.executor = executor;
    }

    @Override
    public void runAcknowledgement(final InternalApi api, final RequestBundle requestBundle) {
        // Runs before the task is submitted, so the success is recorded even if the
        // acknowledgement fails later.
        storeAndForward.completedSuccessfulOnlineRequestNotification();
        executor.submit(() -> {
            try {
                api.makeAcknowledgeRequest(requestBundle);
            } catch (Exception e) {
                logger.e("Acknowledge failed for PosSyncID: " + requestBundle.getPosSyncId(), e);
            }
        });
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
    }
}
