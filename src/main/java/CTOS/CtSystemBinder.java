/*
 * Looks up an Android system service by name through the hidden ServiceManager.getService, reached
 * by reflection, and keeps the found binder for getBinder.
 */
package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class CtSystemBinder {

	private final String TAG = "CtBinder";
	private final String Version = "0.0.1";

	private IBinder binder = null;

	public CtSystemBinder()
	{
		Log.i(TAG, "VR_" + Version);
	}

	public IBinder getBinder()
	{
		return  binder;
	}

	public int getAPIService(String name, int retryTimes)
	{
		// Up to retryTimes attempts one second apart, then one last attempt; a retryTimes of 0
		// makes a single attempt, and an interrupt restores the flag and skips to that last
		// attempt.
		for (int i = 0; i < retryTimes; i++) {
			if (getAPIService(name) == 0) return 0;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return getAPIService(name);
	}

	private int getAPIService(String name)
	{
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method method = serviceManager.getMethod("getService", String.class);
			Object object = new Object();
			binder = (IBinder) method.invoke(object, new String(name));
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		if (binder != null) {
			Log.d(TAG, "Find binder " + name);
			return 0;
		}else {
			Log.d(TAG, "Service is null " + name);
		}
		return -1;
	}
}
