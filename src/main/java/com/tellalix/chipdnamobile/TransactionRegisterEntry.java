/*
 * Mutable bean for one registered transaction: its user reference, amount, currency and dates, how
 * far its completion has got, whether a close is required, and an optional queued
 * OfflineQueueEntry. Every field is private, behind getters and setters that do no checks.
 */
package com.tellalix.chipdnamobile;

/**
 * A transaction the SDK keeps by user reference, with the queued request (if any) that is still
 * to reach the gateway for it.
 */
class TransactionRegisterEntry {
    /**
     * Nothing in this class moves an entry away from Pending; callers change it through
     * setCompletionState.
     */
    enum CompletionState { Pending, RequestProcessed }

    /** The kind of completion a transaction still owes the gateway. */
    enum CompletionDetailsType { Conf, Offline, DelayOnline, DeferredAuth, Void }

    private String userReference;
    private String amount;
    private String currency;
    private String transactionDate;
    private CompletionState completionState = CompletionState.Pending;
    private String completionDate;
    private boolean closeRequired;
    /**
     * Null when no request is queued; setQueueEntry(null) clears it.
     */
    private OfflineQueueEntry queueEntry;
    /**
     * Starts as an empty TransactionDetails, so getTransactionDetails returns an object that can
     * be filled in even before setTransactionDetails runs; passing null to that setter removes
     * this guarantee.
     */
    private TransactionDetails transactionDetails = new TransactionDetails();

    String getUserReference() { return userReference; }

    void setUserReference(String userReference) { this.userReference = userReference; }

    /** In minor units. */
    String getAmount() { return amount; }

    void setAmount(String amount) { this.amount = amount; }

    String getCurrency() { return currency; }

    void setCurrency(String currency) { this.currency = currency; }

    String getTransactionDate() { return transactionDate; }

    void setTransactionDate(String transactionDate) { this.transactionDate = transactionDate; }

    CompletionState getCompletionState() { return completionState; }

    void setCompletionState(CompletionState completionState) { this.completionState = completionState; }

    String getCompletionDate() { return completionDate; }

    void setCompletionDate(String completionDate) { this.completionDate = completionDate; }

    boolean isCloseRequired() { return closeRequired; }

    void setCloseRequired(boolean closeRequired) { this.closeRequired = closeRequired; }

    OfflineQueueEntry getQueueEntry() { return queueEntry; }

    void setQueueEntry(OfflineQueueEntry queueEntry) { this.queueEntry = queueEntry; }

    TransactionDetails getTransactionDetails() { return transactionDetails; }

    void setTransactionDetails(TransactionDetails transactionDetails) { this.transactionDetails = transactionDetails; }
}
