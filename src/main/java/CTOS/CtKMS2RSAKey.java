package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 *         CtKMS2RSAKey
 */
public class CtKMS2RSAKey extends CtKMS2AsymmetricKey {
	private static final String TAG = CtKMS2RSAKey.class.getSimpleName();
	/**
	 *         ATTR_RSA_PUBLICKEYENCRYPT
	 *
	 */
	public static final int ATTR_RSA_PUBLICKEYENCRYPT = 0x100;
	/**
	 *         ATTR_RSA_PRIVATEKEYENCRYPT
	 *
	 */
	public static final int ATTR_RSA_PRIVATEKEYENCRYPT = 0x200;
	/**
	 *         ATTR_RSA_TR34
	 *
	 */
	public static final int ATTR_RSA_TR34 = 0x800;
	/**
	 *         METHOD_RSA_CSR_CN_USE_SN_PADDING. serial number in SUBJECT_NAME use PADDING way.
	 *
	 */
	public static final int METHOD_RSA_CSR_CN_USE_SN_PADDING = 0;
	/**
	 *         METHOD_RSA_CSR_CN_USE_SN_NON_PADDING. serial number in SUBJECT_NAME use NON-PADDING way.
	 *
	 */
	public static final int METHOD_RSA_CSR_CN_USE_SN_NON_PADDING = 1;

	/**
	 * bits is sent only in the key-pair generation request. getAdditionalData_GetPublicKey always
	 * sends 2048 instead.
	 */
	private int bits = 2048;
	private byte[] pemRSA = new byte[0];
	/**
	 * The default public exponent is 65537 as 3 bytes. It is replaced by whatever the device
	 * returns in parseDispatchOut_GetAsymmetricKeyInfo.
	 */
	private byte[] exponent = { 0x01, 0x00, 0x01 };
	private byte[] modulus = new byte[0];
	private byte[] csr = new byte[0];
	private String csrCountry = "";
	private String csrState = "";
	private String csrLocality = "";
	private String csrOrganization = "";
	private String csrOrganizationUnit = "";
	private String csrCommonName = "";
	private int method = METHOD_RSA_CSR_CN_USE_SN_PADDING;
	/**
	 *         User-defined constructor is necessary in order to confirm the key-object is RSA.
	 */

	public CtKMS2RSAKey() {
		classID = 1;
	}

	/**
	 *         set the key type as RSA, select key-set by key-set-id and key-id.
	 * @param	keySet
	 *         key-set-id
	 * @param	keyIndex
	 *         key-id
	 * @throws CtKMS2Exception
	 *          Throw this exception if there is any ERROR occur
	 */
	public CtKMS2RSAKey(int keySet, int keyIndex) throws CtKMS2Exception {
		classID = 1;
		super.selectKey(keySet, keyIndex);
	}

	@Override
	protected byte[] getAdditionalData_GetPublicKey() {
		ByteBuffer input = ByteBuffer.allocate(2);
		// This is fixed at 2048, independent of bits or setBits.
		input.put(toByteArray_USHORT(2048));
		return input.array();
	}

	@Override
	protected byte[] getAdditionalData_GenKeyPair() {
		// The default exponent gives 1 + 2 + 2 + 3 = 8 bytes. After setExponent(int) it is 9
		// bytes, since that form is always 4 bytes.
		ByteBuffer input = ByteBuffer.allocate(1 + 2 + 2 + exponent.length);
		input.put((byte) 0x04);
		input.put(toByteArray_USHORT(bits));
		input.put(toByteArray_USHORT(exponent.length));
		input.put(exponent);
		return input.array();
	}

	@Override
	protected byte[] getAdditionalData_Crypto() {
		return new byte[0];
	}

	@Override
	protected byte[] getAdditionalData_Sign() {
		ByteBuffer input = ByteBuffer.allocate(0);
		return input.array();
	}

	@Override
	protected byte[] getAdditionalData_Verify() {
		ByteBuffer input = ByteBuffer.allocate(0);
		return input.array();
	}

	@Override
	protected byte[] parseDispatchOut_GetAsymmetricKeyInfo(byte[] dispatchData) {
		// The reply holds three length-prefixed fields in order: PEM, exponent, modulus. Lengths
		// are read as signed shorts, so a value above 32767 turns negative and copyOfRange throws.
		// A field declared longer than the remaining reply is zero-padded rather than rejected.
		int iOffset = 0;

		short iPEMRSALength = toShort16(dispatchData, iOffset);
		iOffset += 2;
		pemRSA = Arrays.copyOfRange(dispatchData, iOffset, iOffset + iPEMRSALength);
		iOffset += iPEMRSALength;

		short iExponentLength = toShort16(dispatchData, iOffset);
		iOffset += 2;
		exponent = Arrays.copyOfRange(dispatchData, iOffset, iOffset + iExponentLength);
		iOffset += iExponentLength;

		short iModulusLength = toShort16(dispatchData, iOffset);
		iOffset += 2;
		modulus = Arrays.copyOfRange(dispatchData, iOffset, iOffset + iModulusLength);
		return modulus;
	}

	@Override
	protected byte[] parseDispatchOut_CipherData(byte[] dispatchData) {
		short iOffset = 0;
		short iOutLength = toShort16(dispatchData, iOffset);
		// Copies the iOutLength bytes after the 2-byte prefix. The end index is iOutLength + 2
		// because the copy starts at 2.
		byte[] data = Arrays.copyOfRange(dispatchData, iOffset + 2, iOutLength + 2);
		return data;
	}

	@Override
	protected byte[] parseDispatchOut_GetSignData(byte[] dispatchData) {
		// Always returns a single zero byte; the reply is not read.
		return new byte[]{0x00};
	}

	@Override
	protected byte[] parseDispatchOut_GenKeyPairData(byte[] dispatchData) {
		int iOffset = 0;
		short iOutLength = toShort16(dispatchData, iOffset);
		// Same layout as cipher data: a 2-byte length, then that many modulus bytes, kept for
		// getModulus.
		modulus = Arrays.copyOfRange(dispatchData, iOffset + 2, iOutLength + 2);
		return modulus;
	}

	/**
	 *         set the exponent as a 4-byte big-endian value.
	 * @param	exponent
	 *         the exponent
	 */

	public final void setExponent(int exponent) {
		// Always 4 bytes with leading zeros kept, e.g. 65537 becomes 00 01 00 01.
		this.exponent = new byte[] { (byte) (exponent >> 24), (byte) (exponent >> 16), (byte) (exponent >> 8), (byte) exponent };
	}

	/**
	 *         set the exponent in byte-array format.
	 * @param	exponent
	 *         the exponent in byte-array format
	 * @param	offset
	 *         offset
	 * @param	len
	 *         length
	 */

	public final void setExponent(byte[] exponent, int offset, int len) {
		// If offset + len exceeds the array, the copy is padded with zeros. An offset beyond the
		// array throws.
		this.exponent = Arrays.copyOfRange(exponent, offset, offset + len);
	}

	/**
	 *         set the length of RSA key by length in bits.
	 * @param	nBits
	 *         the length in bit format
	 */

	public final void setBits(int nBits) {
		bits = nBits;
	}

	/**
	 *         set the method of CSR. This parameter is necessary only when CSR is required.
	 * @param	method
	 *         METHOD_RSA_CSR_CN_USE_SN_PADDING : serial number in SUBJECT_NAME use PADDING (default)<br />
	 *         METHOD_RSA_CSR_CN_USE_SN_NON_PADDING : serial number in SUBJECT_NAME use NON-PADDING
	 */

	public final void setMethod(int method) {
		this.method = method;
	}

	/**
	 *         <dl>
	 *         <dd>return exponent of RSA-key. </dd>
	 *         </dl>
	 * @return exponent
	 * @throws CtKMS2Exception
	 *          Throw this exception if there is any ERROR occur
	 */

	public final byte[] getExponent() throws CtKMS2Exception {
		// The device is queried only while isGetPublicKeyInfo is false. The caller gets the
		// internal array itself, while outputData receives a separate copy.
		if (!isGetPublicKeyInfo) {
			super.getAsymmetricKeyInfo();
		}
		outputData = Arrays.copyOfRange(exponent, 0, exponent.length);
		return exponent;
	}

	/**
	 *         <dl>
	 *         <dd>return Public key modulus of RSA-key. </dd>
	 *         </dl>
	 * @return modulus
	 * @throws CtKMS2Exception
	 *          Throw this exception if there is any ERROR occur
	 */

	public final byte[] getModulus() throws CtKMS2Exception {
		if (!isGetPublicKeyInfo) {
			super.getAsymmetricKeyInfo();
		}
		outputData = Arrays.copyOfRange(modulus, 0, modulus.length);
		return modulus;
	}

	/**
	 *         <dl>
	 *         <dd>return Public key of RSA-key.</dd>
	 *         </dl>
	 * @return pemRSA
	 * @throws CtKMS2Exception
	 *          Throw this exception if there is any ERROR occur
	 */

	public final byte[] getPublicKey() throws CtKMS2Exception {
		if (!isGetPublicKeyInfo) {
			super.getAsymmetricKeyInfo();
		}
		outputData = Arrays.copyOfRange(pemRSA, 0, pemRSA.length);
		return pemRSA;
	}

	/**
	 *         set the csr country
	 * @param	csrCountry
	 *         the csr country
	 */
	public void setCSRCountry(String csrCountry) {
		this.csrCountry = csrCountry;
	}

	/**
	 *         set the csr state
	 * @param	csrState
	 *           the csr state
	 */
	public void setCSRState(String csrState) {
		this.csrState = csrState;
	}

	/**
	 *         set the csr locality
	 * @param	csrLocality
	 *            the csr locality
	 */
	public void setCSRLocality(String csrLocality) {
		this.csrLocality = csrLocality;
	}

	/**
	 *         set the csr organization
	 * @param	csrOrganization
	 *             the csr organization
	 */
	public void setCSROrganization(String csrOrganization) {
		this.csrOrganization = csrOrganization;
	}

	/**
	 *         set the csr organization unit
	 * @param	csrOrganizationUnit
	 *                the csr organization unit
	 */
	public void setCSROrganizationUnit(String csrOrganizationUnit) {
		this.csrOrganizationUnit = csrOrganizationUnit;
	}

	/**
	 *         set the csr common name
	 * @param	csrCommonName
	 *                 the csr common name
	 */
	public void setCSRCommonName(String csrCommonName) {
		this.csrCommonName = csrCommonName;
	}

	/**
	 *         set CSR.
	 * @param	csrCountry
	 *                  csr country
	 * @param csrState
	 *          csr state
	 * @param	csrLocality
	 *            csr locality
	 * @param	csrOrganization
	 *            csr organization
	 * @param	csrOrganizationUnit
	 *             csr organization unit
	 * @param	csrCommonName
	 *           csr common name
	 */
	public void setCSRInfo(String csrCountry, String csrState, String csrLocality, String csrOrganization, String csrOrganizationUnit, String csrCommonName) {
		this.csrCountry = csrCountry;
		this.csrState = csrState;
		this.csrLocality = csrLocality;
		this.csrOrganization = csrOrganization;
		this.csrOrganizationUnit = csrOrganizationUnit;
		this.csrCommonName = csrCommonName;
	}

	/**
	 *         get CSR.
	 * @return the CSR data
	 * @throws	CtKMS2Exception
	 *          Throw this exception if there is any ERROR occur
	 */

	public final byte[] getCSR() throws CtKMS2Exception {
		final int macMode = 0x00;
		// The fixed part is 2 + 1 + 2 + 2 plus six 2-byte length prefixes, 19 bytes in all, so
		// all-empty fields give 19. Sizes and prefixes count the default-charset bytes that
		// getBytes writes for each field.
		byte[] countryBytes = csrCountry.getBytes();
		byte[] stateBytes = csrState.getBytes();
		byte[] localityBytes = csrLocality.getBytes();
		byte[] organizationBytes = csrOrganization.getBytes();
		byte[] organizationUnitBytes = csrOrganizationUnit.getBytes();
		byte[] commonNameBytes = csrCommonName.getBytes();
		ByteBuffer buf = ByteBuffer.allocate(2 /* nCommand */+ 1/* usMethod */+ 2 /* keySet */+ 2 /* keyIndex */ + 2/* CountryLen */+ countryBytes.length
				+ 2/* StateLen */+ stateBytes.length + 2/* LocalityLen */+ localityBytes.length + 2/* OrganizationLen */+ organizationBytes.length
				+ 2/* OrganizationUnitLen */+ organizationUnitBytes.length + 2/* CommonNameLen */+ commonNameBytes.length);
		buf.put(toByteArray_USHORT(29));
		// The method byte is 0x02 for non-padding and 0x00 for padding or any other method value.
		buf.put((byte) (method == METHOD_RSA_CSR_CN_USE_SN_NON_PADDING ? macMode | 0x02 : macMode));
		buf.put(toByteArray_USHORT(keySet));
		buf.put(toByteArray_USHORT(keyIndex));
		buf.put(toByteArray_USHORT(countryBytes.length));
		buf.put(countryBytes);
		buf.put(toByteArray_USHORT(stateBytes.length));
		buf.put(stateBytes);
		buf.put(toByteArray_USHORT(localityBytes.length));
		buf.put(localityBytes);
		buf.put(toByteArray_USHORT(organizationBytes.length));
		buf.put(organizationBytes);
		buf.put(toByteArray_USHORT(organizationUnitBytes.length));
		buf.put(organizationUnitBytes);
		buf.put(toByteArray_USHORT(commonNameBytes.length));
		buf.put(commonNameBytes);
		// The reply is requested with a 4096-byte buffer and holds a 2-byte length followed by
		// that many CSR bytes.
		final int bufferSize = 0x1000;
		int iOffset = 0;
		byte[] dispatchData = super.dispatch(buf.array(), bufferSize);
		short dataLength = toShort16(dispatchData, iOffset);
		iOffset += 2;
		csr = Arrays.copyOfRange(dispatchData, iOffset, iOffset + dataLength);
		outputData = Arrays.copyOfRange(csr, 0, csr.length);
		return csr;
	}

	/**
	 * 	Generate key pair with specified attributes
	 * @param	bits
	 * 	the length in bit format
	 * @return the generated key data
	 * @throws CtKMS2Exception
	 *   Throw this exception if there is any ERROR occur
	 */
	public final byte[] generateKeyPair(int bits) throws CtKMS2Exception{
		// bits stays set on the object after this call and is used by later generateKeyPair()
		// calls.
		setBits(bits);
		return super.generateKeyPair();
	}

}
