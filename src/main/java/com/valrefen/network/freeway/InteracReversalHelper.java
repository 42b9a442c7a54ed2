package com.valrefen.network.freeway;

/**
 * Interac transactions carry a POS sequence number and a MAC in their network data; their reversals
 * send both in the ExtraVoidData header.
 */
final class InteracReversalHelper {
    private InteracReversalHelper() {
    }

    static boolean isInteracRequest(TransactionRequest request) {
        return request != null && request.networkData() != null && request.networkData().posSeqNum() != null;
    }

    static String formatHeaderData(TransactionRequest request) {
        return "posSeqNum=" + request.networkData().posSeqNum() + ";mac=" + request.networkData().mac();
    }
}
