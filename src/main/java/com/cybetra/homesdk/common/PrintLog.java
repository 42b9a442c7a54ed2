package com.cybetra.homesdk.common;

import android.util.Log;

/**
 * The SDK's log: every message goes to logcat under one tag.
 */
public class PrintLog {
    private static final String TAG = "CybeTraSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }
}
