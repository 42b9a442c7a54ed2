// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * The printer the stand-in plays (com.epson.epos2.printer.Printer) answers on this machine: start
 * reports it to the listener, and stop ends the run.
 */
public class Discovery {
    private static final int ERR_PROCESSING = 5;
    private static DiscoveryListener listener;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        if (Discovery.listener != null) {
            throw new Epos2Exception(ERR_PROCESSING);
        }
        Discovery.listener = listener;
        listener.onDiscovery(new DeviceInfo("TM-m30", "127.0.0.1", "TCP:127.0.0.1"));
    }

    public static synchronized void stop() throws Epos2Exception {
        if (listener == null) {
            throw new Epos2Exception(ERR_PROCESSING);
        }
        listener = null;
    }
}
