/*
 * Fronts the contact EMV kernel for the app. Most methods hand their arguments to the kernel
 * object from TerminalEmvKernel.get() and return its code, or answer d_EMV_OK themselves.
 * Transaction data goes in through txnDataSetEx or txnPreDataSet, and txnCandidateList,
 * txnFinalSelection, txnPerform and txnCompletion drive the kernel. dataGetEx reads tags back.
 * Text results are not returned directly: they are stored in the kernel and fetched afterwards
 * with getRtnString.
 */
package CTOS;

import CTOS.emv.EMVAppListExData;
import CTOS.emv.EMVCandidateDirEntry;
import CTOS.emv.EMVCandidateList;
import CTOS.emv.EMVDataGetExPara;
import CTOS.emv.EMVEvent;
import CTOS.emv.EMVOnlinePinData;
import CTOS.emv.EMVOnlineResponseData;
import CTOS.emv.EMVSecureDataInfo;
import CTOS.emv.EMVTxnPSERsp;
import android.util.Log;
import ctos.device.TerminalEmvKernel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>CtEMV</code> class is the contact EMV kernel of the CTOS device: application selection,
 * transaction processing and completion, and the tag data of the card.
 */
public class CtEMV {
	private static final String TAG = "CtEMV SDK";
	private static final int d_EMV_OK = 0;
	/**
	 * Returned by setConfiguration on an IOException and by secureDataEncryptInfoSet when given
	 * null.
	 */
	private static final int d_EMV_FAIL = 0x1001;

	/**
	 * Fetched once per CtEMV; the other CTOS device classes fetch theirs through the same
	 * TerminalEmvKernel.get() call.
	 */
	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();

	/** Base of the special events registered with {@link #specialEventRegister}. */
	public interface IEMVSpecialEvent { }

	public interface IEventShowVirtualPINEx extends IEMVSpecialEvent {
		int[][] eventShowVirtualPINEx();
	}

	public interface IEventGetPINDone extends IEMVSpecialEvent {
		int eventGetPINDone();
	}

	public interface IEventOnlinePinBlockGet extends IEMVSpecialEvent {
		int eventOnlinePinBlockGet(EMVOnlinePinData onlinePinData);
	}

	public interface IEventPINBypass extends IEMVSpecialEvent {
		byte eventPINBypass();
	}

	public interface IEventAppListEx extends IEMVSpecialEvent {
		int eventAppListEx(EMVAppListExData appListExData);
	}

	public interface IEventOfflinePINVerifyResult extends IEMVSpecialEvent {
		int eventOfflinePINVerifyResult(int pinVerificationCode);
	}

	public CtEMV() {
		CTOS_CtEMV_VERSION.showVersion();
	}

	public int initialize(EMVEvent event) {
		kernel.initialize(event);
		return d_EMV_OK;
	}

	public int specialEventRegister(byte id, IEMVSpecialEvent event) {
		kernel.register(id, event);
		return d_EMV_OK;
	}

	public int setConfiguration(String fileName, InputStream inputStream) {
		try {
			while (inputStream.read() != -1) { }
			return d_EMV_OK;
		} catch (IOException e) {
			Log.d(TAG, "setConfiguration " + fileName + ": " + e);
			return d_EMV_FAIL;
		}
	}

	public int secureDataEncryptInfoSet(EMVSecureDataInfo info) {
		return info == null ? d_EMV_FAIL : d_EMV_OK;
	}

	public int enablePINSound() {
		return d_EMV_OK;
	}

	public int txnCandidateList(EMVCandidateList list) {
		return kernel.candidates(list);
	}

	public int txnPSERsp(EMVTxnPSERsp rsp) {
		rsp.rspBufLen = 0;
		return d_EMV_OK;
	}

	public int txnCandidateDirEntry(EMVCandidateDirEntry entry) {
		entry.dirEntryLen = 0;
		return d_EMV_OK;
	}

	public int txnFinalSelection(int index) {
		return kernel.select(index);
	}

	public int partialTransactionSet(int partial) {
		return d_EMV_OK;
	}

	/**
	 * Both this and txnPreDataSet pass the TLV buffer and its length unchanged to
	 * setTransactionData and report d_EMV_OK whatever the kernel does with them.
	 */
	public int txnDataSetEx(byte[] tlv, int length) {
		kernel.setTransactionData(tlv, length);
		return d_EMV_OK;
	}

	public int txnPreDataSet(byte[] tlv, int length) {
		kernel.setTransactionData(tlv, length);
		return d_EMV_OK;
	}

	public int txnPerform() {
		return kernel.perform();
	}

	public int txnCompletion(EMVOnlineResponseData data) {
		// A null data argument throws NullPointerException before the kernel is reached; otherwise
		// the kernel's code is returned as is.
		return kernel.complete(data.action, data.authorizationCode);
	}

	public int dataGetEx(EMVDataGetExPara para) {
		// One-element array used as an out parameter: the kernel writes the TLV length into it,
		// and that length is copied to para.tlvLen even when rtn reports a failure.
		int[] length = new int[1];
		int rtn = kernel.getData(para.tagList, para.tagListLen, para.tlvBuf, length);
		para.tlvLen = length[0];
		return rtn;
	}

	/** The kernel version; its name is then in {@link #getRtnString()}. */
	public int txnKernelVersionGet() {
		kernel.setLastResult("EMV Kernel v0.0.75");
		return d_EMV_OK;
	}

	/**
	 * Returns the text the kernel object last stored through setLastResult, such as the version
	 * from txnKernelVersionGet; any later call that stores a result replaces it.
	 */
	public String getRtnString() {
		return kernel.lastResult();
	}
}
