package com.valrefen.network.freeway;

import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.saf.StoreAndForward;

/**
 * Creates the Freeway client. The gateway URL comes with each request (from FreewayConfig).
 */
public final class FreewayApiFactory {
    private FreewayApiFactory() {
    }

    /**
     * @param useTlsSocketFactory turn on TLS 1.2 on devices that do not enable it by default
     */
    public static FreewayApi create(StoreAndForward storeAndForward, int timeoutMillis, boolean useTlsSocketFactory) {
        return new FreewayApiImpl(SoapSerializer.getInstance(), ScrubbingSerializer.getInstance(),
                storeAndForward, timeoutMillis, useTlsSocketFactory);
    }
}
