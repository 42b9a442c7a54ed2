/*
 * Finds a named binder service through the hidden ServiceManager using reflection. It keeps the
 * last looked-up binder in a field that CtCrypto reads through getBinder. The public getAPIService
 * repeats the private single lookup with one-second pauses, up to the given retry count.
 */
package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class CtCryptoBinder {
    private final String TAG  = "CtBinder";
    private final String Version = "0.0.1";
    /**
     * Overwritten by every lookup, set to null when the service is absent, and left unchanged when
     * reflection throws.
     */
    private IBinder binder		= null;

    public CtCryptoBinder(){
        Log.i(TAG, "VR_"+Version);
    }
    public IBinder getBinder() {
        return binder;
    }

    /**
     * Makes up to retry attempts with a one-second sleep after each failure, then one final
     * attempt, so retry 0 means one lookup and retry 20 means up to 21. An interrupt restores the
     * flag and skips straight to that final attempt.
     */
    public int getAPIService(String srvname,int retry)
    {
        for(int i=0;i<retry;++i)
        {
            if(getAPIService(srvname)==0)
            {
                return 0;
            }
            else
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return getAPIService(srvname);
    }

    private int getAPIService(String srvname)
    {
        try
        {
            // ServiceManager is hidden API, so it is reached through reflection
            Class serviceManagerClass;
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            // getService is static, so Method.invoke ignores this receiver.
            Object tempObject = new Object();
            binder = (IBinder)getService.invoke(tempObject, new String(srvname));
        }
        catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }

        // Success is judged only by the binder field being non-null after the attempt.
        if(binder != null) {
            Log.d(TAG, "Find binder " + srvname);
            return 0;
        }
        else {
            Log.d(TAG, "Service is null " + srvname);
            return -1;
        }
    }
}
