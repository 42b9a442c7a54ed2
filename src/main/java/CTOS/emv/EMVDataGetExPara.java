package CTOS.emv;

/**
 * A request for tags (tagList) and the TLV data the kernel returns for them (tlvBuf).
 */
public class EMVDataGetExPara {
	public byte[] tagList;
	public int tagListLen;
	public int maxTlvBufSize;
	public byte[] tlvBuf;
	public int tlvLen;
}
