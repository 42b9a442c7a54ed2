package CTOS;

import android.util.Log;

/**
 * Codes 11521 to 11547 come back from the TR34 service. JAVATR34_INVALID and GETITR34API_FAIL are
 * raised by the Java side in the shown code.
 */
public class CtTR34Exception extends Exception  {
	
	private static final String TAG = "CtTR34Exception";
	static final String SERVICE_NAME = "android.binder.tr34";
	
	public static final int OK = 0;
	public static final int INVALID_PARA = 11521;
	public static final int ERROR_PARA = 11522;
	public static final int FAILED = 11523;
	public static final int SYSTEM_ERROR = 11524;
	public static final int NOT_OWNER = 11525;	
	public static final int PROFILE_NOT_EXIST = 11526;	
	public static final int PROFILEKEY_NOT_EXIST = 11527;		
	public static final int PROFILEKEY_DELETE_ERROR = 11528;
	public static final int KEY_UNSUPPORTED = 11529;
	public static final int PROFILECREDENTIAL_EXIST = 11530;
	public static final int PROFILECREDENTIAL_NOT_EXIST = 11531;
	public static final int PROFILECREDENTIAL_ERROR = 11532;
	public static final int PROFILECREDENTIAL_GETINFO_FAILED = 11533;
	public static final int PROFILECREDENTIAL_KRD_NOT_EXIST = 11534;
	public static final int PROFILECREDENTIAL_KDH_NOT_EXIST = 11535;
	public static final int PROFILECREDENTIAL_KRD_EXIST = 11536;
	public static final int PROFILECREDENTIAL_KDH_EXIST = 11537;
	public static final int KEYTOKEN_SIGNER_ERROR = 11538;
	public static final int KEYTOKEN_FORMAT_ERROR = 11539;
	public static final int KEYTOKEN_SIGNATURE_ERROR = 11540;	
	public static final int CRED_FORMAT_ERROR = 11541;
	public static final int KEYTOKEN_RANDOM_ERROR = 11542;	
	public static final int KEYTOKEN_KBH_ERROR = 11543;
	public static final int KEYTOKEN_RECIPIENT_INFO_ERROR = 11544;	
	public static final int PROFILE_CRC_ERROR = 11545;		
	public static final int PROFILECREDENTIAL_VERIFYFILE_ERROR = 11546;	
	public static final int PROFILECREDENTIAL_VERIFYCRED_NOT_EXIST = 11547;
		
	public static final int JAVATR34_INVALID = 11696;
	public static final int GETITR34API_FAIL = 11697;
	public static final int UNSUPPORTED = 11771;
	
	private String msg;
	private int istatus;
	
	/**
	* set error code.
	* 
	* @param rtn error code
	* 
	* @return None
	* 
	* @exception None
	*/	
	public CtTR34Exception(int rtn) {
		// Every code except INVALID_PARA is logged and gets a generic message. The two-argument
		// constructor logs nothing.
		msg = "";
		istatus = rtn;
		
		if(istatus != CtTR34Exception.INVALID_PARA) {
			Log.e(TAG, String.format("rtn = %d", rtn));
			this.msg = "TR34 Exception Default";
		}
		else {
			this.msg = "TR34 INVALID PARA";
		}
	}
	
	/**
	* set error code.
	* 
	* @param rtn error code
	* @param errMsg error message
	* 
	* @return None
	* 
	* @exception None
	*/	
	public CtTR34Exception(int rtn, String errMsg) {
		istatus = rtn;
		this.msg = errMsg;
	}
	
	/**
	* Shows error message.
	* 
	* @param None
	* 
	* @return None
	* 
	* @exception None
	*/	
	public void showStatus() {
		Log.e(TAG, msg);
	}
	
	/**
	* Gets error code.
	* 
	* @param None
	* 
	* @return error code
	* 
	* @exception None
	*/	
	public int getErrorCode() {
        return istatus;
    }
	
	/**
	* Gets error message.
	* 
	* @param None
	* 
	* @return error message
	* 
	* @exception None
	*/	
	@Override
	public String getMessage() {
        // Returns the message set here. The superclass message is never set, so it is not used.
        return this.msg;
    }
}
