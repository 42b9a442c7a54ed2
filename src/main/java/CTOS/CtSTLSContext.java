package CTOS;

/**
 * A CtSTLSContext holds the TLS configuration used for a connection.
 * It can be created in two ways:
 * first, by providing a CtSTLSProfile instance directly as the second parameter, or
 * second, by providing the id of a profile that has already been created.
 * <p>The other methods of this class configure the SSL handshake, such as the cipher list,
 * SNI, the handshaking timeout and the certificate verification mode.</p>
 * */
public class CtSTLSContext extends CtSTLSObject implements AutoCloseable{
	private static final String TAG = "CtSTLSContext";

	public final static int STLS_VERIFY_NONE= 0;
	public final static int STLS_VERIFY_PEER= 1;
	/**
	 * Single-element array so new_CTX can write the native context id back into it. Index 0 holds
	 * that id, and -1 means no native context is held.
	 */
	protected int[] StlsContextID = {-1};

	public CtSTLSContext(int method,int profile_ID) throws CtSTLSException	{
		int result;
		try{
			// new_CTX must succeed first, because loadFromProfile_CTX below is given the id it
			// stored in StlsContextID[0].
			result = getStlsAPIService().new_CTX(method, StlsContextID);
		} catch (Exception e) {
			// Any exception from the service call, whatever its cause, is reported only as
			// STLS_TAMPER_ERROR, and the original exception is not attached.
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			// A non-zero result is a native error code, passed on unchanged as the exception's
			// error code.
			throw new CtSTLSException(result);
		}

		try{
			result = getStlsAPIService().loadFromProfile_CTX(StlsContextID[0], profile_ID);
		} catch (Exception e) {
			freeContextQuietly();
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			freeContextQuietly();
			throw new CtSTLSException(result);
		}
	}

	/**
	 * Uses the profile's current StlsprofileID, which is -1 for a profile built with the
	 * no-argument constructor and never given an id.
	 */
	public CtSTLSContext(int method, CtSTLSProfile profile) throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().new_CTX(method, StlsContextID);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}

		try{
			// The profile is dereferenced inside the try, so a null profile surfaces as
			// STLS_TAMPER_ERROR rather than a NullPointerException.
			result = getStlsAPIService().loadFromProfile_CTX(StlsContextID[0], profile.StlsprofileID);
		} catch (Exception e) {
			freeContextQuietly();
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			freeContextQuietly();
			throw new CtSTLSException(result);
		}
	}

	/**
	 * Values for the method argument of the constructors, passed to new_CTX unchanged.
	 */
	public final static int CTX_STLS_METHOD_CLIENT_TLS_V1 = 3;
	public final static int CTX_STLS_METHOD_CLIENT_TLS_V1_1 = 4;
	public final static int CTX_STLS_METHOD_CLIENT_TLS_V1_2 = 5;

	/**
	 * the cipher suite list to perform the ssl handshake
	 * @param cipherlistStr list of cipher suites. e.g. "RC4-SHA:AES128-SHA"
	 * */
	public final void setCipherList(String cipherlistStr) throws CtSTLSException{
		int result;
		try{
			// getBytes() uses the platform default charset. A null string throws inside the try
			// and so becomes STLS_TAMPER_ERROR. Join names with ':', e.g.
			// TLS_RSA_WITH_AES_128_CBC_SHA + ":" + TLS_RSA_WITH_AES_256_CBC_SHA gives
			// "AES128-SHA:AES256-SHA".
			result = getStlsAPIService().setCipherList_CTX(this.StlsContextID[0], cipherlistStr.getBytes());
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * enable SNI when establishing the session 
	 * SNI is a TLS extension included in the ClientHello of the SSL handshake, and the server uses it to determine the host domain
	 * @param sni Server Name Indication buffer
	 * */	
	public final void setUseSNI(byte[] sni) throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().useSNI_CTX(this.StlsContextID[0], sni);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * set the timeout value when waiting for the server responds, in seconds
	 * @param timeout_seconds time in seconds
	 * */
	public final void setTimeout(int timeout_seconds) throws CtSTLSException{
		int result;
		try{
			// No range check is made here, so any int, including zero or negative, reaches the
			// service and it alone decides validity.
			result = getStlsAPIService().setTimeout_CTX(this.StlsContextID[0], timeout_seconds);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * set the verification mode for the peer certificate when handshaking 
	 * One of the following verification modes is available:
	 * (a) STLS_VERIFY_NONE: the peer's certificate is not validated
	 * (b) STLS_VERIFY_PEER: the peer certificate is validated
	 * @param verifyMode verification mode. Please check above
	 * */
	public final void setVerificationMode(int verifyMode) throws CtSTLSException{
		int result;
		try{
			// Expected to be STLS_VERIFY_NONE or STLS_VERIFY_PEER. Other values are not rejected
			// here and are left to the service.
			result = getStlsAPIService().setVerificationMode_CTX(this.StlsContextID[0], verifyMode);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * free the CtSTLSContext instance which has been requested
	 * */
	public final void close() throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().free_CTX(StlsContextID[0]);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		// Reset only after a successful free. If free_CTX fails, the id is kept and close can be
		// called again.
		StlsContextID[0] = -1;
	}

	private void freeContextQuietly() {
		try {
			close();
		} catch (CtSTLSException ignored) {
		}
	}

	/**
	 * Each constant maps a standard TLS suite name to the short name that setCipherList passes to
	 * the service.
	 */
	public final static String TLS_RSA_WITH_AES_128_CCM_8 = "AES128-CCM-8";
	public final static String TLS_RSA_WITH_AES_256_CCM_8 = "AES256-CCM-8";
	public final static String TLS_RSA_WITH_AES_128_GCM_SHA256 = "AES128-GCM-SHA256";
	public final static String TLS_RSA_WITH_AES_256_GCM_SHA384 = "AES256-GCM-SHA384";
	public final static String TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256 = 	"DHE-RSA-CHACHA20-POLY1305";
	public final static String TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 = "ECDHE-RSA-CHACHA20-POLY1305";
	public final static String TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256 = "ECDHE-ECDSA-CHACHA20-POLY1305";
	public final static String TLS_RSA_WITH_AES_128_CBC_SHA = "AES128-SHA";
	public final static String TLS_RSA_WITH_AES_256_CBC_SHA = "AES256-SHA";
	public final static String TLS_RSA_WITH_AES_128_CBC_SHA256 = "AES128-SHA256";
	public final static String TLS_RSA_WITH_AES_256_CBC_SHA256 = "AES256-SHA256";
	public final static String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA = "ECDHE-RSA-AES128-SHA";
	public final static String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA = "ECDHE-RSA-AES256-SHA";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA = "ECDHE-ECDSA-AES128-SHA";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA = "ECDHE-ECDSA-AES256-SHA";
	public final static String TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 = "ECDHE-RSA-AES128-SHA256";
	public final static String TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384 = "ECDHE-RSA-AES256-SHA384";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256 = "ECDHE-ECDSA-AES128-SHA256";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384 = "ECDHE-ECDSA-AES256-SHA384";
	public final static String TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 = "ECDHE-RSA-AES128-GCM-SHA256";
	public final static String TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 = "ECDHE-RSA-AES256-GCM-SHA384";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 = "ECDHE-ECDSA-AES128-GCM-SHA256";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8 = "ECDHE-ECDSA-AES128-CCM-8";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8 = "ECDHE-ECDSA-AES256-CCM-8";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 = "ECDHE-ECDSA-AES256-GCM-SHA384";
	public final static String TLS_ECDHE_ECDSA_WITH_AES_128_CCM = "ECDHE-ECDSA-AES128-CCM";
	public final static String TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA = "ECDH-ECDSA-AES128-SHA";
	public final static String TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA = "ECDH-ECDSA-AES256-SHA";
	public final static String TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256 = "ECDH-ECDSA-AES128-SHA256";
	public final static String TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384 = "ECDH-ECDSA-AES256-SHA384";
	public final static String TLS_ECDH_RSA_WITH_AES_128_CBC_SHA = "ECDH-RSA-AES128-SHA";
	public final static String TLS_ECDH_RSA_WITH_AES_256_CBC_SHA = "ECDH-RSA-AES256-SHA";
	public final static String TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256 = "ECDH-RSA-AES128-SHA256";
	public final static String TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384 = "ECDH-RSA-AES256-SHA384";
	public final static String TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256 = "ECDH-ECDSA-AES128-GCM-SHA256";
	public final static String TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256 = "ECDH-RSA-AES128-GCM-SHA256";
	public final static String TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384 = "ECDH-ECDSA-AES256-GCM-SHA384";
	public final static String TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384 = "ECDH-RSA-AES256-GCM-SHA384";


}
