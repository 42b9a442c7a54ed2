package CTOS.emv;

/**
 * PIN entry parameters set in answer to the kernel's PIN request.
 */
public class EMVGetPINFuncPara {
	public int version;
	public byte isInternalPINPad;
	public int timeout;
	public int maxPINDigitLength;
	public int minPINDigitLength;
}
