/*
 * Gets the Wi-Fi service proxy by looking up a named binder through reflection on
 * android.os.ServiceManager, and exposes its list of configured networks. The constructor repeats
 * the lookup until it succeeds or the thread is interrupted. mConnection also assigns mService
 * when a bound connection reports the service.
 */
package CTOS;

import android.binder.aidl.IWifiService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class CtWifiManager {
	
	private static final String _VERSION = "0.0.1";
	private static final String TAG = "CtWifi SDK";
	private static final String SERVICE_NAME = "android.binder.CtWifiService";
	private android.binder.aidl.IWifiService mService = null;
	
	/**
	 * The callbacks only log or replace the proxy; a disconnect leaves mService as it was.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			Log.d(TAG, "onServiceDisconnected");

		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			Log.d(TAG, "onServiceConnected");
			mService=android.binder.aidl.IWifiService.Stub.asInterface(service);

		}
	};
	
	public CtWifiManager(){
		// Blocks the constructing thread until the service is found, polling every 500 ms with no
		// upper limit on attempts. An interrupt ends the loop and is kept on the thread.
		while(getAPIService() != 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
	
	/**
	 * Returns 0 and sets mService when the binder is found, and -1 otherwise; exceptions are
	 * logged and count as not found.
	 */
	private int getAPIService(){
		
		Log.d(TAG,"getAPIService");		
		//binder Service
		IBinder rawBinder = null;
		Class<?> serviceManager;
		try {
			serviceManager = Class.forName("android.os.ServiceManager");
			
			Method getService = serviceManager.getMethod("getService",
			        new Class[] { String.class });
			
			// getService is static, so the receiver passed to invoke is ignored.
			Object classObj = new Object();
			rawBinder = (IBinder)getService.invoke(classObj, new Object[]{new String(SERVICE_NAME)});
		} catch (Exception e) {
			Log.d(TAG,e.toString());
		}
		
		if(rawBinder != null) {
			mService = android.binder.aidl.IWifiService.Stub.asInterface(rawBinder);
			Log.d(TAG,"Found binder");
			return 0;
		}
		Log.d(TAG,"Service is null.");
		return -1;
	}
	
    public List<WifiConfiguration> getConfigurationNetworks() {
        
    	List<WifiConfiguration> config = null;
        try {
        	// Uses the proxy set by the constructor's lookup or by mConnection; a RemoteException
        	// becomes a RuntimeException.
        	config = mService.getConfigurationNetworks();     			
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call WiFi manager", e);
        }
         
        return config;
    }
}
