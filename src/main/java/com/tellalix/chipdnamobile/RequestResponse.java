/*
 * Outcome of one gateway request, filled by RequestHandler.toResponse or left blank when sending
 * failed. A new instance has status Empty, null strings and two empty lists. Both lists are final
 * and have no setters, so callers add errors and extended properties through the getters.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's answer to a request; Empty when no answer came.
 */
class RequestResponse {
    /**
     * Empty is only the starting value. toResponse never takes it from the gateway, so a reply
     * that was parsed is at least Declined.
     */
    enum Status { Approved, PartialApproval, Declined, VoiceReferralRequired, Empty }

    private Status status = Status.Empty;
    private String reference;
    private String authCode;
    private String cardScheme;
    private String cardHash;
    private String maskedPan;
    private String authorizedUntilDate;
    private String message;
    private final List<ExtendedProperty> extendedProperties = new ArrayList<>();
    private final List<AbstractChipDnaMobileErrorCode> errors = new ArrayList<>();

    Status getStatus() { return status; }

    void setStatus(Status status) { this.status = status; }

    String getReference() { return reference; }

    void setReference(String reference) { this.reference = reference; }

    String getAuthCode() { return authCode; }

    void setAuthCode(String authCode) { this.authCode = authCode; }

    String getCardScheme() { return cardScheme; }

    void setCardScheme(String cardScheme) { this.cardScheme = cardScheme; }

    String getCardHash() { return cardHash; }

    void setCardHash(String cardHash) { this.cardHash = cardHash; }

    String getMaskedPan() { return maskedPan; }

    void setMaskedPan(String maskedPan) { this.maskedPan = maskedPan; }

    String getAuthorizedUntilDate() { return authorizedUntilDate; }

    void setAuthorizedUntilDate(String authorizedUntilDate) { this.authorizedUntilDate = authorizedUntilDate; }

    String getMessage() { return message; }

    void setMessage(String message) { this.message = message; }

    List<ExtendedProperty> getExtendedProperties() { return extendedProperties; }

    List<AbstractChipDnaMobileErrorCode> getErrors() { return errors; }
}
