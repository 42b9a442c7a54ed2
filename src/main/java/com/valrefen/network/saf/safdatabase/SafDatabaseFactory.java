package com.valrefen.network.saf.safdatabase;

import android.content.Context;

/**
 * Opens the SaF database; all users share one helper per process.
 */
final class SafDatabaseFactory {
    private static SafDatabaseImpl instance;

    private SafDatabaseFactory() {
    }

    static synchronized SafDatabaseImpl create(Context context) {
        if (instance == null) {
            instance = new SafDatabaseImpl(context.getApplicationContext());
        }
        return instance;
    }
}
