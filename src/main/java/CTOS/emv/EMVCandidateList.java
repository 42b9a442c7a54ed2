package CTOS.emv;

/**
 * The card's candidate applications, filled by CtEMV.txnCandidateList.
 */
public class EMVCandidateList {
	public int version;
	public int maxCandidateNum;
	public EMVCandidateData[] candidateBuf;
	public byte newSel;
	public int candidateNum;
}
