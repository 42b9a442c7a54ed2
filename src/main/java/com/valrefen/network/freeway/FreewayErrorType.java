package com.valrefen.network.freeway;

/**
 * Why an exchange with Freeway gave no usable answer.
 */
public enum FreewayErrorType {
    /** The request was not sent (forced offline, or a pending reversal or Interac void). */
    DID_NOT_ATTEMPT(false),
    /** The request was sent and no answer came: it may have been processed. */
    TIMEOUT(true),
    /** The gateway's host could not be resolved, so nothing was sent. */
    UNKNOWN_HOST(false),
    /** The gateway answered with an ERROR or FAILURE decision. */
    FAILURE_DECISION(false);

    private final boolean requiresReversal;

    FreewayErrorType(boolean requiresReversal) {
        this.requiresReversal = requiresReversal;
    }

    /**
     * Whether the transaction may have gone through and must be reversed when it is given up.
     */
    public boolean requiresReversal() {
        return requiresReversal;
    }

    public static boolean isFailure(String decision) {
        return "ERROR".equalsIgnoreCase(decision) || "FAILURE".equalsIgnoreCase(decision);
    }
}
