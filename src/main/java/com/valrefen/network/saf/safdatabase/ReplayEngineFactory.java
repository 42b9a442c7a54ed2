package com.valrefen.network.saf.safdatabase;

import android.content.Context;

import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.saf.ReplayEngine;

/**
 * Creates the replay engine for a FreewayApi made by FreewayApiFactory.
 */
public final class ReplayEngineFactory {
    private ReplayEngineFactory() {
    }

    public static ReplayEngine create(Context context, FreewayApi api) {
        return new ReplayEngineImpl(context, api);
    }
}
