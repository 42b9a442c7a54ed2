/*
 * Mutable carrier for the host's answer to an authorization, filled through setters and handed to
 * the device. Every field starts at its Java default, null or false for shouldReverseOnFailure,
 * and stays so until set. No setter validates or cross-checks fields, so status agrees with
 * decision only when the caller derives it, for example with AuthorizationStatus.determineStatus.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.keys.KeyData;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The host's answer to an authorization, handed to the device.
 */
public class HostResponseData {
    /**
     * determineStatus maps an online decision "accept" in any case to ONLINE_APPROVAL, any other
     * online decision to ONLINE_DECLINE, and offline requests to the OFFLINE statuses.
     */
    private AuthorizationStatus status;
    private String decision;
    private String reasonCode;
    private String message;
    private String approvalCode;
    private String processorResponseCode;
    /**
     * BigDecimal keeps the amount exact; it stays null until a setter supplies it.
     */
    private BigDecimal approvedAmount;
    private Date transactionDateTime;
    /**
     * The chip tags from the host; the list is stored and returned as given, not copied, so later
     * changes by the caller show through.
     */
    private List<ChipTag> chipData;
    private KeyData keyData;
    private String hostControlData;
    private OfflineApprovalRule offlineApprovalRule;
    /**
     * Primitive, so it reads false, not null, when never set.
     */
    private boolean shouldReverseOnFailure;

    /**
     * Null until setStatus is called, so callers must check for null before asking isApproved or
     * other status questions.
     */
    public AuthorizationStatus getStatus() {
        return status;
    }

    public void setStatus(final AuthorizationStatus status) {
        this.status = status;
    }

    public String getDecision() {
        return decision;
    }

    public void setDecision(final String decision) {
        this.decision = decision;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(final String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(final String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getProcessorResponseCode() {
        return processorResponseCode;
    }

    public void setProcessorResponseCode(final String processorResponseCode) {
        this.processorResponseCode = processorResponseCode;
    }

    public BigDecimal getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(final BigDecimal approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public Date getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(final Date transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    public List<ChipTag> getChipData() {
        return chipData;
    }

    public void setChipData(final List<ChipTag> chipData) {
        this.chipData = chipData;
    }

    public KeyData getKeyData() {
        return keyData;
    }

    public void setKeyData(final KeyData keyData) {
        this.keyData = keyData;
    }

    public String getHostControlData() {
        return hostControlData;
    }

    public void setHostControlData(final String hostControlData) {
        this.hostControlData = hostControlData;
    }

    public OfflineApprovalRule getOfflineApprovalRule() {
        return offlineApprovalRule;
    }

    public void setOfflineApprovalRule(final OfflineApprovalRule offlineApprovalRule) {
        this.offlineApprovalRule = offlineApprovalRule;
    }

    public boolean shouldReverseOnFailure() {
        return shouldReverseOnFailure;
    }

    public void setShouldReverseOnFailure(final boolean shouldReverseOnFailure) {
        this.shouldReverseOnFailure = shouldReverseOnFailure;
    }
}
