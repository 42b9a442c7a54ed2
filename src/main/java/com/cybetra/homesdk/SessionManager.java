package com.cybetra.homesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persisted key/value state (e.g. isAttestationKeyProvisioned), one instance a process.
 */
public class SessionManager {
    private static SessionManager instance;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("cybetra_session", Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * @return true when the value was written.
     */
    public boolean set(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
