/*
 * Stores and reads string and boolean values in one of two named SharedPreferences files, chosen
 * per instance. The two instances are singletons created on first use, one per file, so every
 * caller of getInstance shares one store and every caller of getEloLocalPrefManager shares the
 * other. The context is passed on every call rather than held, and each call opens the file by
 * name with MODE_PRIVATE. Writes use commit, so they finish before the method returns.
 */
package com.cybetra.homesdk.systemManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class EloPreferenceManager {

    public static final String KEY_NETWORK_DISRUPTION = "isNetworkDisruption";
    public static final String KEY_SETTING_REBOOT_TIMER = "SETTING_REBOOT_TIMER";
    public static final String KEY_BRANDING_REV = "BRANDING_REV";
    public static final String KEY_BRANDING_DATA = "BRANDING_DATA";
    public static final String KEY_EST_CONFIG_REVISION = "EST_CONFIG_REVISION";
    public static final String KEY_EST_CONFIG_VAL      = "EST_CONFIG_VAL";
    public static final String PREF_LAUNCHER = "LAUNCHERAPP";
    public static final String KEY_ELO_NETWORK_CONF = "ELO_NETWORK_CONF";
    public static final String KEY_ELO_NETWORK_STATUS = "ELO_NETWORK_STATUS";
    public static final String KEY_ELO_VIEW_STATUS = "ELO_VIEW_STATUS";
    public static final String KEY_DEVICE_LAUNCH_MODE = "DEVICE_LAUNCH_MODE";
    private static final String PREF_ELO = "ELO";
    private static final String PREF_WEB = "WEBVIEW";
    private static final String PREF_LOCAL = "localPref";

    private static EloPreferenceManager eloPreference;
    private static EloPreferenceManager localPreference;

    /**
     * Name of the SharedPreferences file that every get and save on this instance reads or writes;
     * it is fixed at construction.
     */
    private final String preference;
    private static final String TAG = "EloPreferenceManager";

    private EloPreferenceManager(String preferenceName) {
        this.preference = preferenceName;
    }

    /**
     * Created on the first call and reused afterwards, so all callers share the store named by
     * PREF_ELO.
     */
    public static EloPreferenceManager getInstance() {
        if (eloPreference == null) {
            eloPreference = new EloPreferenceManager(PREF_ELO);
        }
        return eloPreference;
    }

    /**
     * Same pattern as getInstance, but bound to the PREF_LOCAL file, which is kept apart from the
     * PREF_ELO store.
     */
    public static EloPreferenceManager getEloLocalPrefManager() {
        if (localPreference == null) {
            localPreference = new EloPreferenceManager(PREF_LOCAL);
        }
        return localPreference;
    }

    /**
     * Returns defaultValue when the key has never been stored. It returns an empty string instead,
     * not defaultValue, when context is null or the key is null or empty. A key written through
     * the boolean save holds a Boolean, and SharedPreferences.getString throws ClassCastException
     * when it reads it.
     */
    public String get(Context context, final String key, final String defaultValue) {
        if (context == null) return "";
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return "";
        }
        SharedPreferences preferenceManager = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        return preferenceManager.getString(key, defaultValue);
    }

    /**
     * Writes synchronously with commit. A false result is only logged, so callers get no sign of
     * failure. A null context or an empty key returns without writing.
     */
    public void save(Context context, final String key, final String value) {
        if (context == null)
            return;
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return;
        }

        try {
            SharedPreferences preferenceManager = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferenceManager.edit();
            editor.putString(key, value);

            if(!editor.commit())
                Log.d(TAG, "Failed to save preference");
        } catch (AssertionError avError) {
            Log.e(TAG, "Failed to save preference");
            avError.printStackTrace();
        }
    }

    /**
     * Runs the same checks as the string save but reports the outcome: false for a null context,
     * an empty key, a failed commit or a caught AssertionError. It returns true only when commit
     * succeeds.
     */
    public boolean save(Context context, final String key, boolean value) {
        if (context == null)
            return false;
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "Key should not be empty.");
            return false;
        }
        // Starts as false so that the catch path reports failure.
        boolean status = false;
        try {
            SharedPreferences preferenceManager = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferenceManager.edit();
            editor.putBoolean(key, value);
            status = editor.commit();
            if(!status)
                Log.e(TAG, "Failed to save preference");
        } catch (AssertionError avError) {
            Log.e(TAG, "Failed to save preference");
            avError.printStackTrace();
        }
        return status;
    }
}
