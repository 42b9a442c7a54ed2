package CTOS.emv;

/**
 * The contact EMV kernel's callbacks during a transaction (CtEMV.initialize takes one). Each
 * default does nothing and lets the kernel go on.
 */
public class EMVEvent {
	public int version;

	public int onTxnDataGet(EMVTxnData txnData) { return 0; }

	public int onAppListEx(EMVAppListExData appListExData) { return 0; }

	public int onAppSelectedConfirm(boolean isRequiredByCard, byte[] appLabel, byte appLabelLen) { return 0; }

	public int onGetPINNotify(byte type, int remainingCounter, EMVGetPINFuncPara getPinPara) { return 0; }

	public void onShowPINDigit(byte qtyDigits) { }

	public void onShowPINBypass() { }

	public void onTxnResult(byte txnResult, boolean isSignatureRequired) { }
}
