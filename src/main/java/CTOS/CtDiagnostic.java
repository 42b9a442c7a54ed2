/*
 * Finds the diagnostic system service through a reflective ServiceManager.getService lookup and
 * wraps the returned binder in the ICtDiagnosticAPI proxy. The constructor keeps retrying that
 * lookup before any other method is used. Each public method then forwards its arguments to the
 * same-named remote call and returns the result unchanged. A RemoteException is rethrown as a
 * RuntimeException.
 */
package CTOS;

import android.binder.aidl.ICtDiagnosticAPI;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

public class CtDiagnostic {
    private final static String TAG = "CtDiagnostic SDK";

    private static final String SERVICE_NAME = "android.binder.ctdiagnostic";
    private static final String _VERSION = "0.0.1";
    /**
     * Stays null until getAPIService finds the binder; every public method dereferences it.
     */
    private ICtDiagnosticAPI mService = null;

    /**
     * Blocks the calling thread until the service binder is found, retrying every 500 ms. The
     * constructor returns while the service is absent only when the thread is interrupted.
     */
    public CtDiagnostic() {
        Log.i(TAG, "VERSION : " + _VERSION);

        while (getAPIService() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and is kept on the thread.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Returns 0 and sets mService when a binder comes back, and -1 otherwise. Any reflection or
     * lookup exception is only logged, so it counts as "not found" and the constructor simply
     * retries.
     */
    private int getAPIService() {
        Log.d(TAG, "getAPIService");

        IBinder binder = null;
        try {
            Object objServiceManager = new Object();
            Class cServiceManager = Class
                    .forName("android.os.ServiceManager");
            Method mGetService = cServiceManager.getMethod("getService",
                    String.class);
            // getService is static, so invoke ignores the dummy Object passed as the receiver.
            binder = (IBinder) mGetService.invoke(objServiceManager,
                    new String(SERVICE_NAME));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        if (binder != null) {
            mService = ICtDiagnosticAPI.Stub.asInterface(binder);
            Log.d(TAG, "Found binder");
            return 0;
        } else {
            Log.d(TAG, "Service is null.");
            return -1;
        }
    }

    /**
     * If the constructor was interrupted before a binder was found, mService is still null here.
     */
    public int initLogcat(int mode, int size) {
        try {
            return mService.initLogcat(mode, size);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call CtDiagnostic manager", e);
        }
    }

    public int getLogcat(String fileName, int timeout) {
        try {
            return mService.getLogcat(fileName, timeout);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call CtDiagnostic manager", e);
        }
    }

    public Bundle getLaunchAppsInfo(long beginTime, long endTime) {
        try {
            return mService.getLaunchAppsInfo(beginTime, endTime);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call CtDiagnostic manager", e);
        }
    }
}
