/*
 * Sends the library's log lines to Android's log under one tag, picking the log priority from the
 * level.
 */
package com.valrefen.androidtetra;

import android.util.Log;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;

/**
 * Logger writing to Android's log.
 */
public class SimpleAndroidPoiLogger extends Logger {

    /**
     * Every message shares this tag, so filtering the log on it shows all of this logger's output.
     */
    private static final String TAG = "PoiLib";

    public SimpleAndroidPoiLogger(final LogLevel level) {
        super(level);
    }

    @Override
    protected void printLog(final LogLevel level, final String message) {
        // Any level without its own case, including ERROR, is logged at error priority.
        switch (level) {
            case VERBOSE:
                Log.v(TAG, message);
                break;
            case DEBUG:
                Log.d(TAG, message);
                break;
            case INFO:
                Log.i(TAG, message);
                break;
            case WARN:
                Log.w(TAG, message);
                break;
            default:
                Log.e(TAG, message);
                break;
        }
    }
}
