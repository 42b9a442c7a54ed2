/*
 * Hands out a StoreAndForward built from an Android context and offline config, so callers hold
 * only the interface type.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.StoreAndForward;

/**
 * Creates the store-and-forward that a FreewayApi uses.
 */
public final class StoreAndForwardFactory {
    private StoreAndForwardFactory() {
    }

    /**
     * Each call builds a new instance; nothing is cached or shared between calls.
     */
    public static StoreAndForward create(Context context, OfflineConfig offlineConfig) {
        return new StoreAndForwardImpl(context, offlineConfig);
    }
}
