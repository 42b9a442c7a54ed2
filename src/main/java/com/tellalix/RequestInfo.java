package com.tellalix;

/**
 * Who a CardEase request is for: the terminal (or the API key standing for it) and the
 * transaction's CardEase reference.
 */
class RequestInfo {
    String terminalId;
    String apiKey;
    String cardEaseReference;

    RequestInfo(String terminalId, String apiKey, String cardEaseReference) {
        this.terminalId = terminalId;
        this.apiKey = apiKey;
        this.cardEaseReference = cardEaseReference;
    }
}
