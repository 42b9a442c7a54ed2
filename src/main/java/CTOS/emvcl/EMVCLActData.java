package CTOS.emvcl;

/**
 * The data that starts a contactless transaction: tag count and TLV data.
 */
public class EMVCLActData {
	public byte start;
	public short tagNum;
	public byte[] transactionData;
	public int transactionDataLen;
}
