package CTOS.emv;

/**
 * Transaction data the kernel asks for: amounts (BCD), entry mode, type, date and time (ASCII).
 */
public class EMVTxnData {
	public int version;
	public byte[] amount = new byte[6];
	public byte[] amountOther = new byte[6];
	public byte posEntryMode;
	public byte txnType;
	public byte[] txnDate = new byte[6];
	public byte[] txnTime = new byte[6];
}
