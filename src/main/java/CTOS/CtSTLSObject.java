package CTOS;

import android.binder.aidl.ISTLSAPI;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Shared base for the STLS classes (profile, context, session). Calls go to the
 * android.binder.stls service, and numbers are encoded big-endian.
 */
class CtSTLSObject {

	private static final String TAG = "CtSTLSObject";
	static final String SERVICE_NAME = "android.binder.stls";

	/**
	 * Looked up on every call. A missing service raises STLS_TAMPER_ERROR.
	 */
	protected ISTLSAPI getStlsAPIService() throws CtSTLSException {
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method method = serviceManager.getMethod("getService", String.class);
			IBinder binder = (IBinder) method.invoke(new Object(), new String(SERVICE_NAME));
			if (binder != null) {
				return ISTLSAPI.Stub.asInterface(binder);
			}
		} catch (Exception e) {
			Log.e(TAG, "getStlsAPIService: " + e.toString());
		}
		throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "STLS service is null");
	}

	protected static byte toBYTE(int value) {
		return (byte) (value & 0xff);
	}

	protected static byte[] toByteArray_USHORT(int value) {
		return new byte[] {(byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
	}

	protected static byte[] toByteArray_UINT(int value) {
		return new byte[] {(byte) ((value >> 24) & 0xff), (byte) ((value >> 16) & 0xff),
				(byte) ((value >> 8) & 0xff), (byte) (value & 0xff)};
	}
}
