/*
 * A bundle takes one of three shapes. It is a response alone with failureBundle false, an error
 * type alone with failureBundle true, or, through createFailureBundle, a response paired with
 * FAILURE_DECISION and failureBundle true. The offline void response is the only field set after
 * construction.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.saf.OfflineVoidResponse;

/**
 * The outcome of one exchange with Freeway: a response, an error type when none came, or both for
 * a response whose decision is a failure.
 */
final class ResponseBundle {
    private final TransactionResponse response;
    private final FreewayErrorType freewayErrorType;
    /**
     * True for both failure shapes, so test this flag rather than a null response to detect a
     * failure.
     */
    private final boolean failureBundle;
    private OfflineVoidResponse offlineVoidResponse;

    ResponseBundle(TransactionResponse response) {
        this(response, null, false);
    }

    /**
     * The response is null here; with TIMEOUT the request may still have been processed.
     */
    ResponseBundle(FreewayErrorType freewayErrorType) {
        this(null, freewayErrorType, true);
    }

    private ResponseBundle(TransactionResponse response, FreewayErrorType freewayErrorType, boolean failureBundle) {
        this.response = response;
        this.freewayErrorType = freewayErrorType;
        this.failureBundle = failureBundle;
    }

    static ResponseBundle createFailureBundle(TransactionResponse response) {
        // Keeps the gateway's response, so its decision and reason stay readable alongside the
        // error type.
        return new ResponseBundle(response, FreewayErrorType.FAILURE_DECISION, true);
    }

    TransactionResponse getResponse() {
        return response;
    }

    FreewayErrorType getFreewayErrorType() {
        return freewayErrorType;
    }

    boolean isFailureBundle() {
        return failureBundle;
    }

    OfflineVoidResponse getOfflineVoidResponse() {
        return offlineVoidResponse;
    }

    void setOfflineVoidResponse(OfflineVoidResponse offlineVoidResponse) {
        this.offlineVoidResponse = offlineVoidResponse;
    }
}
