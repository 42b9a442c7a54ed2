package CTOS.emvcl;

/**
 * The analysis of a contactless read: transaction result and CVM.
 */
public class EMVCLRcDataAnalyze {
	public short transResult;
	public byte cvmAnalysis;
}
