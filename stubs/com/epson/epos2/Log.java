// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2;

import android.content.Context;

/** Log settings are kept, not acted on: the stand-in writes no SDK log. */
public class Log {
    private static int period;
    private static int output;

    public static void setLogSettings(Context context, int period, int output, String ipAddress, int port, int logSize, int logLevel) throws Epos2Exception {
        Log.period = period;
        Log.output = output;
    }
}
