/*
 * Plain mutable holder for one completion record. Every field is null until its setter runs, and
 * the getters return the stored objects themselves. A caller that changes a list obtained from
 * getIccTags or getExtendedProperties therefore changes this record's list.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.util.List;

/**
 * What is sent to the gateway when a transaction completes: its kind (confirmation, offline,
 * delayed online, deferred authorisation, void), the card's tags and the terminal.
 */
class CompletionDetails {
    /**
     * Selects which kind of completion the record describes; nothing here checks that the other
     * fields match that kind.
     */
    private TransactionRegisterEntry.CompletionDetailsType type;
    private TerminalProperties terminalProperties;
    private String maskedPan;
    /**
     * Stored by reference as set, so no copy is made.
     */
    private List<ICCTag> iccTags;
    private String encryptedTrack2;
    private List<ExtendedProperty> extendedProperties;
    private String responseData;

    TransactionRegisterEntry.CompletionDetailsType getType() { return type; }
    void setType(TransactionRegisterEntry.CompletionDetailsType type) { this.type = type; }
    TerminalProperties getTerminalProperties() { return terminalProperties; }
    void setTerminalProperties(TerminalProperties terminalProperties) { this.terminalProperties = terminalProperties; }
    String getMaskedPan() { return maskedPan; }
    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }
    List<ICCTag> getIccTags() { return iccTags; }
    void setIccTags(List<ICCTag> iccTags) { this.iccTags = iccTags; }
    String getEncryptedTrack2() { return encryptedTrack2; }
    void setEncryptedTrack2(String encryptedTrack2) { this.encryptedTrack2 = encryptedTrack2; }
    List<ExtendedProperty> getExtendedProperties() { return extendedProperties; }
    void setExtendedProperties(List<ExtendedProperty> extendedProperties) { this.extendedProperties = extendedProperties; }
    String getResponseData() { return responseData; }
    void setResponseData(String responseData) { this.responseData = responseData; }
}
