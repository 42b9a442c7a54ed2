package com.tellalix.chipdnamobile;

/**
 * The settings the SDK's engine reads: the gateway it sends to and the offline queue's limits.
 */
class ChipDnaMobileProperties {
    private static final ChipDnaMobileProperties instance = new ChipDnaMobileProperties();

    private volatile String gatewayUrl;
    private int queueLimit = 100;
    /** Days a queued request may wait for the gateway. */
    private int requestExpiry = 7;

    static ChipDnaMobileProperties getInstance() {
        return instance;
    }

    String getGatewayUrl() { return gatewayUrl; }

    void setGatewayUrl(String gatewayUrl) { this.gatewayUrl = gatewayUrl; }

    int getQueueLimit() { return queueLimit; }

    int getRequestExpiry() { return requestExpiry; }
}
