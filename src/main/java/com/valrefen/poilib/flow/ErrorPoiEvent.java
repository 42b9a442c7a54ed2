/*
 * Builds the REQUEST_FAILED event for a failed POS request. Every public constructor and
 * fromPoiLibFailure chains into the one private constructor, which sets every field. Arguments a
 * form does not take become false or null. The two host-response constructors take the message,
 * error code and decision from the host's reply, and never ask for a reversal. After construction
 * the decision is never null.
 */
package com.valrefen.poilib.flow;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiLibFailureException;

/**
 * A POS request has failed. A failure after the host approved asks for a reversal.
 */
public class ErrorPoiEvent extends PoiEvent {
    private final String message;
    private final int errorCode;
    private final Throwable exception;
    /**
     * True only when the caller passes it in; the host-decline constructors always pass false.
     */
    private final boolean requiresHostReversal;
    private final PaymentData paymentData;
    private final InteracData interacData;
    private final String language;
    private final String decision;

    public ErrorPoiEvent(final String message, final int errorCode) {
        this(message, errorCode, null);
    }

    public ErrorPoiEvent(final String message, final int errorCode, final Throwable exception) {
        // Leaves the event with no reversal, no payment or Interac data and no language; the
        // decision then becomes "ERROR".
        this(message, errorCode, exception, false, null, null, null, null);
    }

    public ErrorPoiEvent(final String message, final int errorCode, final Throwable exception,
                         final boolean requiresHostReversal, final InteracData interacData) {
        this(message, errorCode, exception, requiresHostReversal, null, interacData, null, null);
    }

    public ErrorPoiEvent(final String message, final int errorCode, final Throwable exception,
                         final boolean requiresHostReversal, final PaymentData paymentData,
                         final InteracData interacData, final String language) {
        this(message, errorCode, exception, requiresHostReversal, paymentData, interacData, language, null);
    }

    /**
     * A host decline: the host's message and decision, INVALID_PIN for a PIN decline and
     * HOST_DECLINE otherwise.
     */
    public ErrorPoiEvent(final HostResponseData hostResponseData, final String language) {
        this(hostResponseData, language, null);
    }

    public ErrorPoiEvent(final HostResponseData hostResponseData, final String language,
                         final PaymentData paymentData) {
        // With a null response the message is "Declined", the code HOST_DECLINE and the decision
        // "ERROR". With status ONLINE_DECLINE_INVALID_PIN the code is INVALID_PIN. Every other
        // status gives HOST_DECLINE.
        this(hostResponseData == null ? "Declined" : hostResponseData.getMessage(),
                hostResponseData != null
                        && hostResponseData.getStatus() == AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN
                        ? ErrorCodes.INVALID_PIN : ErrorCodes.HOST_DECLINE,
                null, false, paymentData, null, language,
                hostResponseData == null ? null : hostResponseData.getDecision());
    }

    private ErrorPoiEvent(final String message, final int errorCode, final Throwable exception,
                          final boolean requiresHostReversal, final PaymentData paymentData,
                          final InteracData interacData, final String language, final String decision) {
        super(PoiEventType.REQUEST_FAILED);
        this.message = message;
        this.errorCode = errorCode;
        this.exception = exception;
        this.requiresHostReversal = requiresHostReversal;
        this.paymentData = paymentData;
        this.interacData = interacData;
        this.language = language;
        // A failure on the device carries no host decision; the kernel reports it as an ERROR.
        this.decision = decision == null ? "ERROR" : decision;
    }

    public static ErrorPoiEvent fromPoiLibFailure(final PoiLibFailureException e,
                                                  final boolean requiresHostReversal,
                                                  final InteracData interacData) {
        // The exception is kept as the cause; payment data and language stay null, and the
        // decision is "ERROR".
        return new ErrorPoiEvent(e.getMessage(), e.getErrorCode(), e, requiresHostReversal, interacData);
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean requiresHostReversal() {
        return requiresHostReversal;
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }

    public InteracData getInteracData() {
        return interacData;
    }

    public String getLanguage() {
        return language;
    }

    public String getDecision() {
        return decision;
    }

    @Override
    public String toString() {
        // Shows only the code and message; the exception, decision and reversal flag are left out.
        return "ErrorPoiEvent: " + errorCode + " " + message;
    }
}
