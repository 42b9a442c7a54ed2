package CTOS.emvcl;

/**
 * The result of a contactless read: scheme id, chip data and additional data (TLV).
 */
public class EMVCLRcDataEx {
	public byte sid;
	public byte[] chipData = new byte[1024];
	public int chipDataLen;
	public byte[] additionalData = new byte[1024];
	public int additionalDataLen;
}
