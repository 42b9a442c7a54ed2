package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;

/**
 * The offline side of the SaF store: keeps offline-approved requests and answers follow-ons and
 * voids of them.
 */
public interface OfflineStore {
    void setLogger(Logger logger);

    /**
     * @return the row id of the stored request, or an error id (see isErrorId)
     */
    long saveMessage(RequestBundle requestBundle, String offlineRequestId, LocalRequestId localRequestId);

    boolean isErrorId(long id);

    /** Looks up the stored record with this offline request id. */
    BundledSafResponse messageInSaf(String safRequestId);

    /**
     * Voids the stored record with this offline request id when it has not been replayed yet, or
     * tells how the void must go instead.
     */
    OfflineVoidResponse prepareVoid(String safRequestId);
}
