/*
 * Carries one offline queue row between OfflineDatabase and the code that sends or reports it, as
 * plain fields with getters and setters, plus addError and ordering by id.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * A request in the offline queue: its gateway request data, whose transaction it belongs to,
 * and whether it is still to be sent (Pending) or kept for reporting (Failed). Entries sort in
 * the order they were queued.
 */
class OfflineQueueEntry implements Comparable<OfflineQueueEntry> {
    enum OfflineRequestState { Pending, Failed }

    /**
     * Zero until OfflineDatabase.addQueueEntry stores the entry and sets the row id;
     * updateTransactionEntry treats 0 as not yet stored.
     */
    private long id;
    private OfflineRequest.OfflineRequestType requestType;
    private OfflineRequestState state;
    private String userReference;
    private String requestData;
    private String terminalId;
    private String terminalKey;
    private String createdDate;
    private String requestDate;
    private String lastAttemptDate;
    /**
     * Null means no errors; OfflineDatabase writes the list as one comma-joined string and reads
     * an empty one back as null.
     */
    private List<String> errors;

    long getId() { return id; }

    void setId(long id) { this.id = id; }

    OfflineRequest.OfflineRequestType getRequestType() { return requestType; }

    void setRequestType(OfflineRequest.OfflineRequestType requestType) { this.requestType = requestType; }

    OfflineRequestState getState() { return state; }

    void setState(OfflineRequestState state) { this.state = state; }

    String getUserReference() { return userReference; }

    void setUserReference(String userReference) { this.userReference = userReference; }

    String getRequestData() { return requestData; }

    void setRequestData(String requestData) { this.requestData = requestData; }

    String getTerminalId() { return terminalId; }

    void setTerminalId(String terminalId) { this.terminalId = terminalId; }

    String getTerminalKey() { return terminalKey; }

    void setTerminalKey(String terminalKey) { this.terminalKey = terminalKey; }

    String getCreatedDate() { return createdDate; }

    void setCreatedDate(String createdDate) { this.createdDate = createdDate; }

    String getRequestDate() { return requestDate; }

    void setRequestDate(String requestDate) { this.requestDate = requestDate; }

    String getLastAttemptDate() { return lastAttemptDate; }

    void setLastAttemptDate(String lastAttemptDate) { this.lastAttemptDate = lastAttemptDate; }

    List<String> getErrors() { return errors; }

    void setErrors(List<String> errors) { this.errors = errors; }

    void addError(String error) {
        // The list is created on the first error, so getErrors stays null until then.
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
    }

    @Override
    public int compareTo(OfflineQueueEntry other) {
        // Ids grow with each insert, so sorting gives queue order; entries not yet stored all have
        // id 0 and compare equal.
        return Long.compare(id, other.id);
    }
}
