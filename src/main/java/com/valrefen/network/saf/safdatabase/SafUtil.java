package com.valrefen.network.saf.safdatabase;

import com.valrefen.network.freeway.RequestBundle;

/**
 * Preparing requests for the SaF store.
 */
final class SafUtil {
    private SafUtil() {
    }

    /**
     * A reversal is identified by its PosSyncId and needs no card, POS or line data, so none of it
     * is stored. Merchant, client and network data stay for the reversal's headers.
     */
    static RequestBundle stripDataFromReversalsBeforeStorage(RequestBundle request) {
        return request.copyWithModifiedTransactionData(request.getRequest().toBuilder()
                .card(null)
                .pos(null)
                .items(null)
                .build());
    }
}
