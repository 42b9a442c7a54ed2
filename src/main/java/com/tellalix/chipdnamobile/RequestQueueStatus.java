/*
 * Plain holder for the offline queue's state: its limit and expiry, pending and failed counts and
 * sizes, the database size, the date range of pending entries and the user references that failed.
 * Every value is stored as given, and none is checked or derived here.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * The offline queue's fill and its oldest and newest pending requests.
 */
class RequestQueueStatus {
    private int queueLimit;
    private int requestExpiry;
    private int pendingCount;
    private int failedCount;
    private long pendingSize;
    private long failedSize;
    private long databaseSize;
    private String dateFormat;
    private String oldestPendingDate;
    private String newestPendingDate;
    /**
     * The setter keeps the list it is given, not a copy. The getter returns that same list, so
     * changes on either side show in both.
     */
    private List<String> failedUserReferences;

    void setQueueLimit(int queueLimit) { this.queueLimit = queueLimit; }

    void setRequestExpiry(int requestExpiry) { this.requestExpiry = requestExpiry; }

    int getPendingCount() { return pendingCount; }

    void setPendingCount(int pendingCount) { this.pendingCount = pendingCount; }

    int getFailedCount() { return failedCount; }

    void setFailedCount(int failedCount) { this.failedCount = failedCount; }

    void setPendingSize(long pendingSize) { this.pendingSize = pendingSize; }

    void setFailedSize(long failedSize) { this.failedSize = failedSize; }

    void setDatabaseSize(long databaseSize) { this.databaseSize = databaseSize; }

    void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }

    void setOldestPendingDate(String oldestPendingDate) { this.oldestPendingDate = oldestPendingDate; }

    void setNewestPendingDate(String newestPendingDate) { this.newestPendingDate = newestPendingDate; }

    List<String> getFailedUserReferences() { return failedUserReferences; }

    void setFailedUserReferences(List<String> failedUserReferences) { this.failedUserReferences = failedUserReferences; }
}
