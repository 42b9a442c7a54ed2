package CTOS.emv;

/**
 * One application the card offers: its AID and label.
 */
public class EMVCandidateData {
	public byte[] aid = new byte[16];
	public int aidLen;
	public byte[] appLabel = new byte[16];
	public int appLabelLen;
}
