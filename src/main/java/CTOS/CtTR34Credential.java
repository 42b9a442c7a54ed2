package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Command layouts are big-endian. Most start with a 2-byte command ID, a 0x00 byte and a 2-byte
 * profile set. Only getinfo and getAllCredentiaInfo check that a profile was selected; otherwise
 * -1 goes out as FF FF.
 */
public class CtTR34Credential extends CtTR34Object {

	private static final String TAG = "CtTR34Credential Class";

	public static final int TR34_FINGERPRINTMETHOD_SHA256 = 0;

	public static final int TR34_CREDENTIALTYPE_ROOT_CA_KDH = 0x0001;
	public static final int TR34_CREDENTIALTYPE_ROOT_CA_KRD = 0x0002;
	public static final int TR34_CREDENTIALTYPE_SUB_CA_KDH = 0x0004;
	public static final int TR34_CREDENTIALTYPE_SUB_CA_KRD = 0x0008;
	public static final int TR34_CREDENTIALTYPE_KDH = 0x0010;
	public static final int TR34_CREDENTIALTYPE_KRD = 0x0020;

	private int profileSet = -1;
	private int credentialIndex = -1;
	private int credentialType = -1;
	private byte[] credential = new byte[0];
	private byte[] fingerPrint = new byte[0];
	private int fingerPrintLength = 0;
	private byte[] credentialList = new byte[0];
	private int credentialAmount = 0;
	private boolean isGetCredInfo = false;
	private boolean isGetCredList = false ;

	public CtTR34Credential ()
	{
		super();
	}

	/**
	 * Select the TR34 profile set.</br>
	 *
	 * @param profileSet [IN] : profile set.
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void selectProfile (int profileSet) throws CtTR34Exception
	{
		// Only non-negative sets are accepted, so -1 keeps meaning "not selected".
		if (profileSet < 0) {
			throw new CtTR34Exception(CtTR34Exception.INVALID_PARA);
		}
		this.profileSet = profileSet;
	}

	/**
	 * Store the user's certificate.</br>
	 *
	 * @param credentialIndex [IN] : credential index.
	 * @param credentialType [IN] : credential type.
	 * @param credential [IN] : certificate.
	 * </br></br>
	 *  The valid value of credentialType must be one of the following :</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_ROOT_CA_KDH.</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_ROOT_CA_KRD.</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_SUB_CA_KDH.</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_SUB_CA_KRD.</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_KDH.</br>
	 * 	CtTR34Credential.TR34_CREDENTIALTYPE_KRD.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void store (int credentialIndex, int credentialType, byte[] credential) throws CtTR34Exception
	{
		// 10 header bytes plus the certificate, so a 500-byte certificate gives 510 bytes. Length
		// and index are kept to their low 16 bits, and the type to its low 8.
		ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 2 + 2 + 1+ 2 + credential.length);
		buffer.put(toByteArray_USHORT(CredentialStore_ID));
		buffer.put((byte)0x00);
		buffer.put(toByteArray_USHORT(profileSet));
		buffer.put(toByteArray_USHORT(credentialIndex));
		buffer.put(toBYTE(credentialType));
		buffer.put(toByteArray_USHORT(credential.length));
		buffer.put(credential);
		super.dispatch(buffer.array(), 128);
	}

	/**
	 * Get the user's certificate.</br>
	 *
	 * @param credentialIndex [IN] : credential index.
	 * @return byte[] certificate.
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public byte[] get (int credentialIndex) throws CtTR34Exception
	{
		ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 2 + 2);
		buffer.put(toByteArray_USHORT(CredentialGet_ID));
		buffer.put((byte)0x00);
		buffer.put(toByteArray_USHORT(profileSet));
		buffer.put(toByteArray_USHORT(credentialIndex));

		byte[] outData = super.dispatch(buffer.array(), CtTR34Object.MaxBufferLen);
		// The reply starts with a 2-byte length. Length 0x01F4 (500) returns bytes 2 to 501.
		return Arrays.copyOfRange(outData, 2, toShort16(outData, 0)  + 2);
	}

	/**
	 * Delete an user's certificate.</br>
	 *
	 * @param credentialIndex [IN] : Credential index.
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void delete (int credentialIndex) throws CtTR34Exception
	{
		// This layout has no 0x00 byte after the command ID.
		ByteBuffer buffer = ByteBuffer.allocate(2 + 2 + 2);
		buffer.put(toByteArray_USHORT(CredentialDelete_ID));
		buffer.put(toByteArray_USHORT(profileSet));
		buffer.put(toByteArray_USHORT(credentialIndex));
		super.dispatch(buffer.array(), 128);
	}

	/**
	 * Delete all user's certificates.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void deleteAll () throws CtTR34Exception
	{
		// 2 + 1 + 1 is four bytes: the 2-byte command ID and the 2-byte profile set.
		ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 1);
		buffer.put(toByteArray_USHORT(CredentialDeleteAll_ID));
		buffer.put(toByteArray_USHORT(profileSet));
		super.dispatch(buffer.array(), 128);
	}

	/**
	 * Get user's certificate information.</br>
	 *
	 * @param credentialIndex [IN] : Credential index.
	 * @param fingerPrintMethod [IN] : fingerPrint method, the valid value must be CtTR34Credential.TR34_FINGERPRINTMETHOD_SHA256.
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void getinfo (int credentialIndex, int fingerPrintMethod) throws CtTR34Exception
	{
		if ( profileSet < 0  ) {
			throw new CtTR34Exception( CtTR34Exception.JAVATR34_INVALID , "profileSet is not selected");
		}

		if ( fingerPrintMethod != TR34_FINGERPRINTMETHOD_SHA256) {
			throw new CtTR34Exception( CtTR34Exception.INVALID_PARA , "fingerPrintMethod invalid");
		}

		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 1 + 2 + 2 + 2);
		cmdData.put(toByteArray_USHORT(CredentialGetInfo_ID));
		cmdData.put(toBYTE(0));
		cmdData.put(toByteArray_USHORT(profileSet));
		cmdData.put(toByteArray_USHORT(credentialIndex));
		// The fingerprint method is sent as 2 bytes here but as 1 byte in verifyFile.
		cmdData.put(toByteArray_USHORT(fingerPrintMethod));

		byte[] outData = super.dispatch(cmdData.array(), 128);
		// Set only after dispatch succeeds. A failed call leaves earlier results and the flag
		// unchanged.
		isGetCredInfo = true ;
		int tmpIndex = 0;
		// Reply layout is: 1-byte type, 2-byte fingerprint length, then the fingerprint.
		credentialType = (int) outData[tmpIndex++];
		fingerPrintLength = toShort16(outData, tmpIndex); tmpIndex += 2;
		fingerPrint = Arrays.copyOfRange( outData ,tmpIndex , fingerPrintLength + tmpIndex);
	}

	/**
	 * Get the certificate type.</br>
	 *
	 * @return Return certificate type.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public int getCredentialType () throws CtTR34Exception{

		if ( !isGetCredInfo ) {
			throw new CtTR34Exception( CtTR34Exception.JAVATR34_INVALID , "getinfo first");
		}

		return credentialType;
	}

	/**
	 * Get the fingerprint of user's certificate.</br>
	 *
	 * @return Return fingerprint of user's certificate.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public byte[] getFingerPrint () throws CtTR34Exception{

		if ( !isGetCredInfo ) {
			throw new CtTR34Exception( CtTR34Exception.JAVATR34_INVALID , "getinfo first");
		}

		// Returns the stored array itself, not a copy.
		return fingerPrint;
	}


	/**
	 * Verify the credential index.</br>
	 *
	 * @param index [IN] : Credential index.
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void verifyCredentialIndex (int index) throws CtTR34Exception {

		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 1 + 2 + 2);
		cmdData.put(toByteArray_USHORT(CredentialVerifyCredentialIndex_ID));
		cmdData.put(toBYTE(0));
		cmdData.put(toByteArray_USHORT(profileSet));
		cmdData.put(toByteArray_USHORT(index));

		super.dispatch(cmdData.array(), 128);
	}

	/**
	 * Verify a recipient credential file.</br>
	 *
	 * @param fingerPrintMethod [IN] : fingerPrint method, the valid value is CtTR34Credential.TR34_FINGERPRINTMETHOD_SHA256.
	 * @param recipientCredential [IN] : recipient credential.
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void verifyFile (int fingerPrintMethod, byte[] recipientCredential) throws CtTR34Exception {

		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 1 + 2 + 1 + 2 + recipientCredential.length);
		cmdData.put(toByteArray_USHORT(CredentialVerifyFile_ID));
		cmdData.put(toBYTE(0));
		cmdData.put(toByteArray_USHORT(profileSet));
		cmdData.put(toBYTE(fingerPrintMethod));
		cmdData.put(toByteArray_USHORT(recipientCredential.length));
		cmdData.put(recipientCredential);

		super.dispatch(cmdData.array(), CtTR34Object.MaxBufferLen);

	}

	/**
	 * Get all credential information.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public void getAllCredentiaInfo () throws CtTR34Exception{

		if( profileSet == -1 ){
			throw new CtTR34Exception(CtTR34Exception.JAVATR34_INVALID , "select profile first");
		}

		ByteBuffer cmdData   = ByteBuffer.allocate(2 + 2);
		cmdData.put(toByteArray_USHORT(CredentialList_ID));
		cmdData.put(toByteArray_USHORT( profileSet ));

		// The reply is a 2-byte length followed by 4-byte entries. A length of 12 gives 3 entries.
		byte[] outData = super.dispatch(cmdData.array(), 24 * 1024 + 2);

		isGetCredList = true ;
		credentialAmount = toShort16(outData ,0) / 4 ;
		credentialList   = Arrays.copyOfRange( outData , 2, toShort16(outData ,0) + 2 );
	}

	/**
	 * Get total amount of credential information.</br>
	 *
	 * @return Return total amount of credential information.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public int getCredentialAmount () throws CtTR34Exception{

		if ( !isGetCredList ) {
			throw new CtTR34Exception( CtTR34Exception.JAVATR34_INVALID , "execute getAllCredentiaInfo first");
		}

		return credentialAmount;
	}

	/**
	 * Get all credential information details.</br>
	 *
	 * @return Return all credential information details.</br>
	 *
	 * @exception If any, throw {@link CtTR34Exception}.
	 */
	public byte[] getCredentialList () throws CtTR34Exception {

		if ( !isGetCredList ) {
			throw new CtTR34Exception( CtTR34Exception.JAVATR34_INVALID , "execute getAllCredentiaInfo first");
		}

		return credentialList;
	}
}
