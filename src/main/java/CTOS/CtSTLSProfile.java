package CTOS;

import java.util.Arrays;

/**
 * CtSTLSProfile object is used to manage profiles.
 * <p>An STLS profile holds the device security data: the private key,
 * the certificate request information and the certificates.
 * These are stored under a profile id, which can then be used to set up a TLS/SSL connection.</p>
 * */
public final class CtSTLSProfile extends CtSTLSObject {

	private static final String TAG = "CtSTLSProfile";
	
	/**
	 * -1 means no profile selected. CtSTLSContext reads this field directly when loading a
	 * profile.
	 */
	protected int StlsprofileID;

	/**
	 * constructor
	 * set the default profile ID as -1
	 * */
	public CtSTLSProfile(){
		StlsprofileID = -1;
	}
	

	// output buffers start with a 2-byte big-endian length followed by the data
	protected static byte[] parseOutputData(byte[] value){
		// Needs at least 2 bytes. E.g. a prefix of 0x01 0x02 gives len 258 and returns
		// value[2..260). If len runs past the buffer end, copyOfRange pads the result with zeros.
		int len = ((value[0]&0xFF)<<8)|(value[1]&0xFF);
		return Arrays.copyOfRange(value, 2, 2+len);
	}
	
	/**
	 * create profile with parameters
	 * @param profile_id profile ID
	 * @param keyType the private key type, check STLS_TYPE_* static constants
	 * @param size key length size
	 * */
	public CtSTLSProfile(int profile_id, int keyType, int size) throws CtSTLSException{
		// The id is stored before the create call and stays set even if creation fails.
		this.StlsprofileID = profile_id;
		int result;
		try{
			result = getStlsAPIService().createProfile(StlsprofileID, keyType, size);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * create profile with parameters
	 * @param profile_id profile ID
	 * @param keyType the private key type, check STLS_TYPE_* static constants
	 * @param size key length size
	 * */
	public final void ProfileCreate(int profile_id, int keyType, int size) throws CtSTLSException{
		// The id is stored before the create call and stays set even if creation fails.
		this.StlsprofileID = profile_id;
		int result;
		try{
			result = getStlsAPIService().createProfile(StlsprofileID, keyType, size);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * delete profile with profile ID
	 * @param profile_id the profile ID
	 * */
	public final void ProfileDelete(int profile_id) throws CtSTLSException{
		int result;
		try{
			// Acts on the given id only and leaves StlsprofileID unchanged.
			result = getStlsAPIService().deleteProfile(profile_id);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * 
	 * delete all the profiles in the system
	 * */
	public final void ProfileDeleteAll() throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().deleteAllProfile();
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * get the list of profile IDs
	 * 
	 * each ID is read as a 2-byte little-endian value from the returned data
	 * @return the returned profile ID list
	 * */
	public final short[] getProfileList() throws CtSTLSException{
		// With the 2-byte length prefix, at most 1022 data bytes fit, i.e. 511 profile IDs.
		byte[] out = new byte[1024];
		int result;
		try{
			// A non-zero result is raised as an exception. A buffer left untouched parses
			// to length 0, giving an empty list.
			result = getStlsAPIService().listProfile(2, out);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		out = parseOutputData(out);
		// An odd trailing byte is dropped by the integer division.
		short[] data = new short[out.length/2];
		int outIndex = 0;
		for(int i=0;i<data.length;i++,outIndex+=2){
			// The list length is big-endian but each ID is little-endian, e.g. bytes 0x05 0x01
			// give 0x0105 = 261.
			data[i] = (short) ((out[outIndex+1]<<8)|(out[outIndex]&0xff));
		}
		return data;
	}


	/**
	 * request CSR(Certificate Signing Request)
	 * @return CSR content
	 * */	
	public final byte[] getCSR() throws CtSTLSException{
		// Fixed 4096-byte output buffer, which includes the 2-byte length prefix.
		byte[] csrStr = new byte[4096];
		int result;
		try{
			result = getStlsAPIService().getProfileCSR(StlsprofileID, csrStr, 0);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		return parseOutputData(csrStr);
	}

	/**
	 * get CA(Certificate Authority)
	 * @return CA content
	 * */
	public final byte[] getCA() throws CtSTLSException{
		// CA and certificate data get a larger 40960-byte buffer, again including the 2-byte
		// prefix.
		byte[] caStr = new byte[40960];
		int result;
		try{
			result = getStlsAPIService().getProfileCA(StlsprofileID, caStr, 0);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		return parseOutputData(caStr);
	}

	/**
	 * get CRT(certificate)
	 * @return CRT content
	 * */
	public final byte[] getCRT() throws CtSTLSException{
		byte[] crtStr = new byte[40960];
		int result;
		try{
			result = getStlsAPIService().getProfileCRT(StlsprofileID, crtStr, 0);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		return parseOutputData(crtStr);
	}

	/**
	 * set profile ID
	 * @param profileID profile ID
	 * */
	public final void setProfileID(int profileID){
		// Only changes the local field and makes no service call, so the id is not checked to
		// exist.
		StlsprofileID = profileID;
	}

	/**
	 * write CA into the profile ID
	 * @param data the CA file
	 * */	
	public final void setCA(byte[] data) throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().setProfileCA(StlsprofileID, data, 0);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * write CRT into the profile ID
	 * @param data the CRT file
	 * */	
	public final void setCRT(byte[] data) throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().setProfileCRT(StlsprofileID, data, 0);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}

	/**
	 * set the csr info in the profile id.
	 * @param csrInfo certificate request information
	 * */	
	public final void setCSRInfo(byte[] csrInfo) throws CtSTLSException{
		int result;
		try{
			result = getStlsAPIService().setProfileCSRInfo(StlsprofileID, csrInfo);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
	}
	
	/**
	 * encrypt message with profile ID private key
	 * @param msgBuffer message buffer which is to be encrypted
	 * @return encrypted message
	 * */
	public final byte[] private_encrypt(byte[] msgBuffer) throws CtSTLSException{
		// Output is returned through a fixed 4096-byte buffer with the same 2-byte length prefix.
		byte[] mac = new byte[4096];
		int result;
		try{
			result = getStlsAPIService().privateEncrypt(StlsprofileID, msgBuffer, mac);
		} catch (Exception e) {
			throw new CtSTLSException(CtSTLSException.STLS_TAMPER_ERROR, "Binder is incorrect or tamper");
		}
		if(result != 0){
			throw new CtSTLSException(result);
		}
		return parseOutputData(mac);
	}

	/**
	 * Value for the keyType argument of profile creation.
	 */
	public final static int STLS_TYPE_PEM = 0;
}
