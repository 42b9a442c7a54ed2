/*
 * Carries a numeric status code from the STLS service together with an optional message. Callers
 * throw it with the raw non-zero result of a service call, or with STLS_TAMPER_ERROR and a message
 * when the call itself throws. getMessage and toString both return the stored message, which stays
 * null unless one is given or the code is STLS_UNDEFINED_ERROR.
 */
package CTOS;

/**
 * exception class for all STLS apis
 * */
public class CtSTLSException extends Exception {

	private static final String TAG = "CtSTLSException";
	// exception
	/**The operation is successful.*/
	public static final int STLS_SUCCESS = 0;
	/**A parameter is invalid.*/
	public static final int STLS_INVALID_PARA = (0x2f01);
	public static final int STLS_FAILURE = (0x2f02);
	public static final int STLS_NULL_POINTER = (0x2f03);
	public static final int STLS_NO_MEM = (0x2f04);
	public static final int STLS_REACHES_LIMIT = (0x2f05);
	public static final int STLS_BAD_FILETYPE = (0x2F20);
	public static final int STLS_BAD_FILE = (0x2F21);
	public static final int STLS_MEMORY_E = (0x2F22);
	public static final int STLS_ASN_INPUT_E= (0x2F23);
	public static final int STLS_BAD_PATH_ERROR = (0x2f24);
	public static final int STLS_NO_PASSWORD = (0x2f25);
	public static final int STLS_CREATE_FAIL = (0x2F26);
	public static final int STLS_READ_FAIL = (0x2F27);
	public static final int STLS_WRITE_FAIL = (0x2F28);
	public static final int STLS_SESSION_IS_CLOSE = (0x2f29);
	public static final int STLS_CYASSL_LOADING_FAIL = (0x2f30);
	public static final int STLS_GET_CYASSL_FAIL = (0x2f31);
	public static final int STLS_CTX_NOT_OWNER = (0x2f32);
	public static final int STLS_CTX_NOT_READY = (0x2f33);
	public static final int STLS_CTX_INVALID = (0x2f34);
	public static final int STLS_SES_NOT_OWNER = (0x2f35);
	public static final int STLS_SES_NOT_READY = (0x2f36);
	public static final int STLS_SES_INVALID = (0x2f37);
	// add for profile
	public static final int STLS_PROFILE_NOT_OWNER = (0x2fc0);
	public static final int STLS_PROFILE_SYSTEM_ERROR = (0x2fc1);
	public static final int STLS_PROFILE_NOT_EXIST = (0x2fc2);
	public static final int STLS_PROFILE_ID_INVALID = (0x2fc3);
	public static final int STLS_PROFILE_CA_CRT_NOT_FOUND = (0x2fc4);
	public static final int STLS_PROFILE_DEV_CRT_NOT_FOUND = (0x2fc5);
	public static final int STLS_PROFILE_LOAD_PRIV_KEY_FAIL = (0x2fc6);
	public static final int STLS_CREATE_SOCKET_FAIL = (0x2fc7);
	/**The binder call failed or was tampered with.*/
	public final static int STLS_TAMPER_ERROR = (0x2fff);
	//add for ipc
	public static final int STLS_ERR_PATH_ILLEGAL = (0x2FEA);
	public static final int STLS_ERR_UNSUPPORTED = (0x2FEB);
	public static final int STLS_ERR_FTOK_FAIL = (0x2FEC);
	public static final int STLS_ERR_SHMGET_FAIL = (0x2FED);
	public static final int STLS_ERR_SHMAT_FAIL = (0x2FEE);
	public static final int STLS_ERR_IPC_FAIL = (0x2FEF);
	/**unable to discriminate errors.*/
	public final static int STLS_UNDEFINED_ERROR = (0x2FFA);

	/**
	 * Message returned by getMessage and toString; null unless a constructor sets it.
	 */
	private String status;
	private int errerCode;

	/**
	 * Only STLS_UNDEFINED_ERROR gets a default message. Any other code, for example 0x2f03, leaves
	 * status null, so getMessage returns null and the caller must read getErrorCode instead.
	 */
	public CtSTLSException(int errercode){
		super();
		this.errerCode = errercode;
		if(errercode == STLS_UNDEFINED_ERROR)
			this.status = "SSL Fail";
	}
	
	public CtSTLSException(int errerCode, String status){
		super();
		this.errerCode = errerCode;
		this.status = status;
	}
	
	/**
	 * super() is called without a message, so this field is the only source of the text.
	 */
	public String getMessage(){
		return this.status;
	}
	
	public String toString(){
		return this.status;
	}

	/**
	 * Returns the code exactly as passed in, with no check that it matches a declared constant, so
	 * a service result outside this list reaches the caller unchanged.
	 */
	public int getErrorCode() {
		return this.errerCode;
	}

	

}
