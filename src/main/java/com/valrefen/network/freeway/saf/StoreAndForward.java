package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;

import java.math.BigDecimal;

/**
 * Store-and-forward: approves transactions offline under the offline rules and keeps them for
 * replay.
 */
public interface StoreAndForward {
    void setLogger(Logger logger);

    TransactionResponse createOfflineResponse(RequestBundle request, OfflineVoidResponse offlineVoidResponse,
                                              boolean requestWasAttemptedOnline);

    void storeForExecution(RequestBundle request, TransactionResponse offlineResponse) throws Exception;

    void storeReversalForExecution(RequestBundle request) throws Exception;

    SafMetadata getSafMetadata();

    ReversalQueue getReversalQueue();

    OfflineConfig getOfflineConfig();

    OfflineStore getOfflineStore();

    void completedSuccessfulOnlineRequestNotification();

    void updateConsecutiveOfflineApprovalCount(int count);

    SafRecordCounts getSafRecordCounts();

    /** The amount of all stored offline transactions of the configured groups. */
    BigDecimal getOfflineTransactionAmount();
}
