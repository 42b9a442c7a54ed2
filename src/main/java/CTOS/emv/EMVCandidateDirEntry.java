package CTOS.emv;

/**
 * The directory entry of one candidate application (CtEMV.txnCandidateDirEntry).
 */
public class EMVCandidateDirEntry {
	public int version;
	public int appIdx;
	public int maxDirEntrySize;
	public byte[] dirEntry;
	public int dirEntryLen;
}
