/*
 * Wraps a system service that grants or revokes runtime permissions. The binder is found by name
 * through a reflective ServiceManager.getService call, and the constructor blocks until it is
 * found. Grant and revoke calls go to the IGrantService proxy with the user given as an integer
 * id, and a RemoteException becomes a RuntimeException. An anonymous ServiceConnection can also
 * replace the proxy when a bound service connects.
 */
package CTOS;

import android.binder.aidl.IGrantService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

public class CtGrant {
    private final static String PM_NOT_RUNNING_ERR =
            "Error: Could not access the Package Manager.  Is the system running?";
    private static final String SERVICE_NAME = "android.binder.GrantService";
    private final static String TAG = "CtGrant SDK";

    private IGrantService mService = null;
    private Context mContext = null;


    /**
     * Blocks until the binder is found, retrying every 500 ms. An interrupt ends the loop and is
     * kept on the thread.
     */
    public CtGrant(Context context) {
        // The context argument is not stored; only the binder lookup runs here.
        while (getAPIService() != 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }

        }
    }

    public void grantRuntimePermission(String packageName, String permissionName, UserHandle user) {
        try {
            // user.getIdentifier() converts the UserHandle to the integer user id that the remote
            // interface takes.
            mService.grantRuntimePermission(packageName, permissionName, user.getIdentifier());
        } catch (RemoteException e) {
            throw new RuntimeException("Package manager has died", e);
        }
    }

    public void revokeRuntimePermission(String packageName, String permissionName, UserHandle user) {
        try {
            mService.revokeRuntimePermission(packageName, permissionName, user.getIdentifier());
        } catch (RemoteException e) {
            throw new RuntimeException("Package manager has died", e);
        }

    }

    /**
     * Returns 0 after wrapping the found binder in mService, and -1 when the lookup returns null
     * or throws. Exceptions are only logged, so the constructor's loop treats them like an absent
     * service.
     */
    private int getAPIService() {
        Log.d(TAG, "getAPIService");

        IBinder binder = null;

        try {
            Object objServiceManager = new Object();
            Class cServiceManager = Class.forName("android.os.ServiceManager");
            Method mGetService = cServiceManager.getMethod("getService", String.class);
            // The receiver object is ignored because ServiceManager.getService is static.
            binder = (IBinder) mGetService.invoke(objServiceManager, new String(SERVICE_NAME));

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        if (binder != null) {
            mService = IGrantService.Stub.asInterface(binder);
            Log.d(TAG, "Found binder");
            return 0;

        } else {
            Log.d(TAG, "Service is null.");
            return -1;
        }
    }

    /**
     * On connect it replaces mService with a proxy for the delivered binder; on disconnect it only
     * logs, so mService keeps the old proxy.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mService = IGrantService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };
}
