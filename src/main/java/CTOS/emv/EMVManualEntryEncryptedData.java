package CTOS.emv;

/**
 * The encrypted manual entry with its KSN and checksum.
 */
public class EMVManualEntryEncryptedData {
	public byte[] encryptedData = new byte[256];
	public int encryptedDataLen;
	public byte[] KSN = new byte[10];
	public int KSNLen;
	public byte[] checksum = new byte[8];
	public int checksumLen;
}
