package CTOS;

import android.binder.aidl.ITR34API;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Shared base for the TR34 classes. Commands go to the android.binder.tr34 service as one byte
 * array, and numbers are encoded big-endian.
 */
class CtTR34Object {

	private static final String TAG = "CtTR34Object";
	private static final String jarVersion = "CTOS.CtTR34" + "_" + "0.3.0";
	static final String SERVICE_NAME = "android.binder.tr34";
	protected static final int MaxBufferLen = 1024 * 4;

	protected static final int GetLibVersion_ID = 0;
	protected static final int Init_ID = 1;
	protected static final int ProfileCreate_ID = 2;
	protected static final int ProfileDelete_ID = 3;
	protected static final int ProfileDeleteAll_ID = 4;
	protected static final int ProfileList_ID = 5;
	protected static final int ProfileKeyBinding_ID = 6;
	protected static final int ProfileKeyGenerate_ID = 7;
	protected static final int ProfileKeyDelete_ID = 8;
	protected static final int ProfileKeyGetInfo_ID = 9;
	protected static final int ProfileKeyGetCSR_ID = 10;
	protected static final int CredentialStore_ID = 11;
	protected static final int CredentialGet_ID = 12;
	protected static final int CredentialGetInfo_ID = 13;
	protected static final int CredentialVerifyFile_ID = 14;
	protected static final int CredentialVerifyCredentialIndex_ID = 15;
	protected static final int CredentialDelete_ID = 16;
	protected static final int CredentialDeleteAll_ID = 17;
	protected static final int CredentialList_ID = 18;
	protected static final int TokenGenerateRTKRD_ID = 19;
	protected static final int RemoteKeyInjectionKTKDH_ID = 20;

	private void init() {
		Log.d(TAG, "jarVersion: " + jarVersion);
	}

	CtTR34Object() {
		init();
	}

	/**
	 * Send command data to the TR34 binder service and check the result.</br>
	 * 
	 *  @param cmdData [IN] : command information
	 *  @param MaxOutputBufferLen [IN] : max output buffer length
	 * 
	 * @exception If any, throws {@link CtTR34Exception}.
	 * 
	 * @return outData, output data
	 ********************************************************/	
	protected byte[] dispatch(byte[] cmdData, int MaxOutputBufferLen) throws CtTR34Exception {
		// The caller sizes the reply buffer. outLen is never read, so callers take lengths from
		// the first bytes of outData.
		byte[] outData = new byte[MaxOutputBufferLen];
		int[] outLen = new int[1];
		int rtn = -1;
		
		try {
			rtn = getITR34API().dispatch(cmdData, outData, outLen);
		} catch (Exception e) {
			// This also catches the CtTR34Exception thrown by getITR34API, so a missing service
			// reports "TR34API is incorrect".
			throw new CtTR34Exception(CtTR34Exception.GETITR34API_FAIL, "TR34API is incorrect");
		}

		if(rtn != 0) {
			throw new CtTR34Exception(rtn);
		}
		
		return outData;
	}

	/**
	 * Send command data without output data.</br>
	 * 
	 *  @param cmdData [IN] : command information
	 * 
	 * @exception If any, throws {@link CtTR34Exception}.
	 * 
	 * @return None
	 ********************************************************/	
	protected void dispatch(byte[] cmdData) throws CtTR34Exception {
		// A zero-length output buffer, for commands whose reply is not read.
		dispatch(cmdData, 0);		
	}

	/**
	 * Get binder service.</br>
	 * 
	 * @exception If any, throws {@link CtTR34Exception}.
	 * 
	 * @return ITR34API
	 ********************************************************/	
	protected ITR34API getITR34API() throws CtTR34Exception {
		
		try {
			// The service is looked up again on every dispatch, so nothing is cached.
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method method = serviceManager.getMethod("getService", String.class);
			Object object = new Object();
			IBinder binder = (IBinder)method.invoke(object, new String(CtTR34Object.SERVICE_NAME));
			
			if(binder != null) {
				return ITR34API.Stub.asInterface(binder);
			}
		} catch (Exception e) {
			Log.e(TAG, "getITR34API: " + e.toString());
		}
		
		throw new CtTR34Exception(CtTR34Exception.GETITR34API_FAIL, "TR34API is null");
	}

	/**
	 * Get hex format string.</br>
	 * 
	 * @param bArray [IN] : input byte array
	 * 
	 * @exception None
	 * 
	 * @return hex format string
	 ********************************************************/	
	private String getHexString(byte[] bArray)
	{
		StringBuilder sb = new StringBuilder();
	    String sTemp;
	    
	    for (byte b :bArray)
	    {
	    	// Adding 0x100 and dropping the first digit pads each byte to two digits: 0x0A becomes
	    	// "10a", then "0a".
	    	sTemp = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
	    	sb.append(sTemp);
	    }
	   
	    return sb.toString().toUpperCase();
	}

	/**
	 * Get byteArray from an unsigned short value.</br>
	 * 
	 * @param value [IN] : input value
	 * 
	 * @exception None
	 * 
	 * @return byte array
	 ********************************************************/	
	protected static byte[] toByteArray_USHORT(int value) {
		// Big-endian with bits above 16 dropped. 0x1234 gives {0x12, 0x34}, and 0x12345 gives
		// {0x23, 0x45}.
		byte[] byteValue = new byte[2];
		for (int i = 0; i < 2; i++) {
			int offset = (2 - 1 - i) * 8;
			byteValue[i] = (byte) ((value >> offset) & 0xff);
		}
		return byteValue;
	}

	/**
	 * Get byteArray from an unsigned int value.</br>
	 * 
	 * @param value [IN] : input value
	 * 
	 * @exception None
	 * 
	 * @return byte array
	 ********************************************************/	
	protected static byte[] toByteArray_UINT(int value) {
		byte[] byteValue = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = (4 - 1 - i) * 8;
			byteValue[i] = (byte) ((value >> offset) & 0xff);
		}
		return byteValue;
	}

	/**
	 * Get int value from a byte array.</br>
	 * 
	 * @param bytes [IN] : input byte array
	 * @param offset [IN] : offset
	 * 
	 * @exception None
	 * 
	 * @return int value
	 ********************************************************/	
	protected static int toInt(byte[] bytes, int offset) {
		int value = 0;
		for (int i = offset; i < (offset + 4); i++) {
			value <<= 8;
			value |= (bytes[i] & 0xFF);
		}

		return value;
	}

	/**
	 * Get short value from a byte array.</br>
	 * 
	 * @param bytes [IN] : input byte array
	 * @param offset [IN] : offset
	 * 
	 * @exception None
	 * 
	 * @return short value
	 ********************************************************/	
	protected static short toShort16(byte[] bytes, int offset) {
		// The result is signed. FF FF gives -1, and any value from 0x8000 up comes back negative.
		short value = 0;
		for (int i = offset; i < (offset + 2); i++) {
			value <<= 8;
			value |= (bytes[i] & 0xFF);
		}

		return value;
	}

	/**
	 * Get byte from int value.</br>
	 * 
	 * @param value [IN] : input value
	 * 
	 * @exception None
	 * 
	 * @return byte value
	 ********************************************************/	
	protected static byte toBYTE(int value) {
		return (byte) (value & 0xff);
	}
}
