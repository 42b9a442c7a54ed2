/*
 * Forwards certificate and key-store requests to a remote binder service. The service is found by
 * name through the hidden ServiceManager and reached by reflection. Every public method first
 * calls getCtCertificateRemoteService, which caches the interface after the first successful
 * lookup and otherwise repeats the lookup on each call. If the lookup fails or the remote call
 * throws, the methods log and return null or false, so callers cannot tell a missing service from
 * a failed operation. getEncodedCaCertificate also parses the returned bytes into an
 * X509Certificate.
 */
package CTOS;

import android.binder.aidl.ICtCertificateRemote;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class CtCertificate
{
	/**
	 * Stays null until a lookup succeeds. After that it is reused for the life of this object and
	 * never cleared.
	 */
	private ICtCertificateRemote mICtCertificateRemoteService = null;
	private final static String TAG = "CtCertificate API";
    private final static String _VERSION = "0.0.4";
	
    public CtCertificate()
    {
		Log.d(TAG, "version : "+_VERSION);
	}
	
    /**
     * Returns 0 when the interface is cached or the lookup yields a binder, and -1 otherwise.
     * Callers treat any non-zero result as "service unavailable".
     */
    private int getCtCertificateRemoteService()
    {
    	if (mICtCertificateRemoteService != null) return 0;

    	String srvname = "android.binder.ctcertificate";
		IBinder binder = null;
		try
		{
			// ServiceManager is hidden API, so it is reached through reflection
			Class serviceManagerClass;
			serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getService = serviceManagerClass.getMethod("getService", String.class);
			// getService is static, so Method.invoke ignores this receiver object. Any non-null
			// placeholder would do.
			Object tempObject = new Object();
			binder = (IBinder)getService.invoke(tempObject, new String(srvname));
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}

		if(binder != null)
		{
			mICtCertificateRemoteService = ICtCertificateRemote.Stub.asInterface(binder);
			Log.d(TAG, "Create mICtCertificateRemoteService successfully");
			return 0;
		}
		else 
		{ 
			Log.d(TAG, "Create mICtCertificateRemoteService unsuccessfully");
			return -1;
		}
}
	
 

	public X509Certificate getEncodedCaCertificate(String alias)
	{	
		
		byte[] CertBuffer;
		X509Certificate cer = null;
		// Returns null without contacting the service when the lookup fails.
		if (getCtCertificateRemoteService() != 0) return cer;
		
		try {
			
			// The service result goes straight into the certificate parser. A null array,
			// malformed bytes or a remote failure all end in the catch below, and the method
			// returns null.
			CertBuffer = mICtCertificateRemoteService.getEncodedCaCertificate(alias, true);
			cer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CertBuffer));
			
		} catch (Exception e) {
			Log.e(TAG, "e:" + e);
		}
		return cer;
	}
	
	public List<String> getUserCaAliases() 
	{
		// Returns null both here and when the remote call throws. An empty list comes only from
		// the service itself.
		if (getCtCertificateRemoteService() != 0) return null;

		List<String> Aliases = null;

			try {
				Aliases = mICtCertificateRemoteService.getUserCaAliases();
			} catch (Exception e) {
					Log.e(TAG, "e:" + e);
			}
			return Aliases;
	}
	
	public boolean deleteCaCertificate(String alias) 
	{
		boolean ret = false;

		// Returns false, without any remote call, when the service cannot be found.
		if (getCtCertificateRemoteService() != 0) return ret;

		{
			try {
				ret = mICtCertificateRemoteService.deleteCaCertificate(alias);
			} catch (Exception e) {
				Log.e(TAG, "e:" + e);
			}
			return ret;
		}
	}
	
	public boolean installCaCert(byte[] CaCertBuffer) 
	{
		boolean ret = false;

		// The certificate bytes are passed through unchanged. Any checking of them is left to the
		// service.
		if (getCtCertificateRemoteService() != 0) return ret;
			try {
				
				ret = mICtCertificateRemoteService.installCaCert(CaCertBuffer);
				
			} catch (Exception e) {
				Log.e(TAG, "e:" + e);
			}
			return ret;
	}

	
	/**
	 * System_File is forwarded as-is to choose which store is listed. The result is null on lookup
	 * failure or on a remote exception.
	 */
	public String[] keyStoreList(boolean System_File) 
	{
		String[] list = null;
		
		if (getCtCertificateRemoteService() != 0) return list;
			try {
				
				list = mICtCertificateRemoteService.keyStoreList(System_File);
				
			} catch (Exception e) {
				Log.e(TAG, "e:" + e);
			}
			return list;
	}
	
	
	/**
	 * Returns the service's own boolean, or false when the lookup fails or the call throws.
	 */
	public boolean keyStoreDelete(String alias, boolean System_File) 
	{
		boolean ret = false;

		if (getCtCertificateRemoteService() != 0) return ret;
			try {
				
				ret = mICtCertificateRemoteService.keyStoreDelete(alias, System_File);
				
			} catch (Exception e) {
				Log.e(TAG, "e:" + e);
			}
			return ret;
	}
	
	
	/**
	 * RootPem is sent as a string with no local parsing, unlike getEncodedCaCertificate, which
	 * parses what it receives.
	 */
	public boolean keyStorePut(String alias, String RootPem, boolean System_File) 
	{
		boolean ret = false;

		if (getCtCertificateRemoteService() != 0) return ret;
			try {
				
				ret = mICtCertificateRemoteService.keyStorePut(alias, RootPem, System_File);
				
			} catch (Exception e) {
				Log.e(TAG, "e:" + e);
			}
			return ret;
	}
}
