/*
 * Finds a system service binder by name by calling android.os.ServiceManager.getService through
 * reflection, and keeps it for getBinder. The public getAPIService retries that lookup with a
 * one-second wait between tries.
 */
package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/*************************************************************/
/**			Binder declaration							**/
/*************************************************************/
public class CtTelephonyBinder {
    private static final String TAG = "CtBinder";
    private static final String Version = "0.0.1";
    private IBinder binder = null;

    public CtTelephonyBinder() {
        Log.i(TAG, "VR_" + Version);
    }

    public IBinder getBinder() {
        return binder;
    }

    /**
     * Tries up to times lookups, sleeping 1 second after each failure, then always makes one more:
     * times 0 gives one try and times 20 up to 21. An interrupt keeps the flag set and skips
     * straight to the last try.
     */
    public int getAPIService(String serviceName, int times) {
        for (int i = 0; i < times; i++) {
            if (getAPIService(serviceName) == 0) {
                return 0;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return getAPIService(serviceName);
    }

    private int getAPIService(String serviceName) {
        Class<?> serviceManager;
        try {
            serviceManager = Class.forName("android.os.ServiceManager");

            Method getService = serviceManager.getMethod("getService",
                    new Class[]{String.class});

            // getService is static, so Method.invoke ignores this receiver.
            Object classObj = new Object();
            binder = (IBinder) getService.invoke(classObj, new Object[]{new String(serviceName)});
        } catch (Exception e) {
            // Exceptions from reflection or the lookup are only logged; the result then depends on
            // what binder already holds.
            Log.d(TAG, e.toString());
        }
        if (binder != null) {
            Log.d(TAG, "Find binder " + serviceName);
            return 0;
        }
        Log.d(TAG, "Service is null " + serviceName);
        return -1;
    }
}
