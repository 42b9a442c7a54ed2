package CTOS.emv;

/**
 * The card's response to the payment system environment selection.
 */
public class EMVTxnPSERsp {
	public int version;
	public int maxRspBufSize;
	public byte[] rspBuf;
	public int rspBufLen;
}
