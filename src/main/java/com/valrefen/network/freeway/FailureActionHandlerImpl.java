/*
 * Evaluates the store-and-forward offline rules for one request bundle by handing everything to
 * OfflineUtils.shouldSaveOffline, and keeps the message of the latest evaluation.
 * canApproveOffline must run before getOfflineMessage, which returns null until then.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;

import java.math.BigDecimal;

/**
 * Applies the offline rules of the store-and-forward configuration to one request.
 */
final class FailureActionHandlerImpl implements FailureActionHandler {
    private final RequestBundle requestBundle;
    private final OfflineConfig offlineConfig;
    private final SafMetadata safMetadata;
    private final Logger logger;
    private final SafRecordCounts safRecordCounts;
    private final BigDecimal offlineTransactionAmount;
    /**
     * Written by each canApproveOffline call and read by getOfflineMessage; it is the only field
     * that changes after construction.
     */
    private String offlineMessage;

    FailureActionHandlerImpl(RequestBundle requestBundle, OfflineConfig offlineConfig, SafMetadata safMetadata,
                             Logger logger, SafRecordCounts safRecordCounts, BigDecimal offlineTransactionAmount) {
        this.requestBundle = requestBundle;
        this.offlineConfig = offlineConfig;
        this.safMetadata = safMetadata;
        this.logger = logger;
        this.safRecordCounts = safRecordCounts;
        this.offlineTransactionAmount = offlineTransactionAmount;
    }

    @Override
    public boolean canApproveOffline() {
        // The logger is passed on so that a refusal is logged with its reason; null config,
        // metadata, counts and amount are all dealt with inside OfflineUtils.
        OfflineMessage message = OfflineUtils.shouldSaveOffline(requestBundle.getRequest(), offlineConfig, safMetadata,
                safRecordCounts, offlineTransactionAmount, logger);
        // Stored whatever the outcome, so the message always matches the most recent check.
        offlineMessage = message.getMessage();
        return message.shouldSaveOffline();
    }

    @Override
    public String getOfflineMessage() {
        return offlineMessage;
    }
}
