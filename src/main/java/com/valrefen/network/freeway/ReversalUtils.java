package com.valrefen.network.freeway;

/**
 * Which transactions must be reversed when their outcome is unknown or they are given up.
 */
final class ReversalUtils {
    private ReversalUtils() {
    }

    /**
     * Authorisations and credits move money and are reversed; captures, voids and admin requests
     * are not.
     */
    static boolean requiresReversal(TransactionRequest request) {
        return request != null && (request.ccAuthService() != null || request.ccCreditService() != null);
    }

    /**
     * An accepted transaction that the device could not complete must be voided.
     */
    static boolean requiresVoidReversal(TransactionRequest request, TransactionResponse response) {
        return response != null && "ACCEPT".equalsIgnoreCase(response.decision()) && requiresReversal(request);
    }
}
