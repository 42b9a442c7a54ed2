/*
 * Mutable holder for one transaction's gateway results, filled through setters and read through
 * getters. No field has an initialiser, so each stays null until set and callers must handle
 * values the gateway did not supply.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * What the gateway told about a transaction: its reference, authorisation and card.
 */
class TransactionDetails {
    private String reference;
    private String authCode;
    private String cardScheme;
    /**
     * The setter stores the caller's list itself and the getter returns that same list, so a
     * change made through either reference shows through the other.
     */
    private List<CardHash> cardHashes;
    private String maskedPan;
    private String authorizedUntilDate;
    private String customerVaultId;

    String getReference() { return reference; }

    void setReference(String reference) { this.reference = reference; }

    String getAuthCode() { return authCode; }

    void setAuthCode(String authCode) { this.authCode = authCode; }

    String getCardScheme() { return cardScheme; }

    void setCardScheme(String cardScheme) { this.cardScheme = cardScheme; }

    List<CardHash> getCardHashes() { return cardHashes; }

    void setCardHashes(List<CardHash> cardHashes) { this.cardHashes = cardHashes; }

    String getMaskedPan() { return maskedPan; }

    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }

    String getAuthorizedUntilDate() { return authorizedUntilDate; }

    void setAuthorizedUntilDate(String authorizedUntilDate) { this.authorizedUntilDate = authorizedUntilDate; }

    String getCustomerVaultId() { return customerVaultId; }

    void setCustomerVaultId(String customerVaultId) { this.customerVaultId = customerVaultId; }
}
