package CTOS;

import CTOS.emvcl.EMVCLRcDataAnalyze;
import CTOS.emvcl.EMVCLRcDataEx;
import CTOS.emvcl.EMVCLSecureDataInfo;
import android.util.Log;
import ctos.device.TerminalEmvKernel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>CtEMVCL</code> class is the contactless EMV kernel of the CTOS device: it detects a
 * tapped card, performs and analyses the contactless transaction.
 */
public class CtEMVCL {
	private static final String TAG = "CtEMVCL SDK";
	private static final int d_EMVCL_OK = 0;
	private static final int d_EMVCL_RC_DATA = -0x5FFFFFFF;
	private static final int d_EMVCL_NO_CARD = -0x5FFFFF0E;
	private static final int d_EMVCL_RC_FAILURE = -0x5FFFFF01;

	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();
	private int lastError = d_EMVCL_OK;
	private boolean started = false;

	/** Base of the special events registered with {@link #specialEventRegister}. */
	public interface ISpecialEvent { }

	public CtEMVCL() {
		CTOS_CtEMVCL_VERSION.showVersion();
	}

	public int initialize() {
		return d_EMVCL_OK;
	}

	public int specialEventRegister(byte id, ISpecialEvent event) {
		kernel.register(id, event);
		return d_EMVCL_OK;
	}

	public int setConfiguration(InputStream inputStream) {
		try {
			while (inputStream.read() != -1) { }
			return d_EMVCL_OK;
		} catch (IOException e) {
			Log.d(TAG, "setConfiguration: " + e);
			return d_EMVCL_RC_FAILURE;
		}
	}

	public int secureDataEncryptInfoSet(EMVCLSecureDataInfo info) {
		return info == null ? d_EMVCL_RC_FAILURE : d_EMVCL_OK;
	}

	public int initTransactionEx(short tagNum, byte[] transactionData, int transactionDataLen) {
		kernel.setTransactionData(transactionData, transactionDataLen);
		started = true;
		return d_EMVCL_OK;
	}

	/** 0 when a card is in the field. */
	public int detectCard() {
		return started && kernel.card(TerminalEmvKernel.Entry.TAP) != null ? d_EMVCL_OK : d_EMVCL_NO_CARD;
	}

	public int performTransactionEx(EMVCLRcDataEx rcData) {
		if (kernel.card(TerminalEmvKernel.Entry.TAP) == null) {
			lastError = d_EMVCL_NO_CARD;
			return lastError;
		}
		byte[] chipData = kernel.contactlessData();
		System.arraycopy(chipData, 0, rcData.chipData, 0, chipData.length);
		rcData.chipDataLen = chipData.length;
		rcData.additionalDataLen = 0;
		rcData.sid = 0x16;
		started = false;
		lastError = d_EMVCL_OK;
		return d_EMVCL_RC_DATA;
	}

	/** Transaction result 1 (online request) with no CVM for a read that returned data. */
	public int analyzeTransactionEx(EMVCLRcDataEx rcData, EMVCLRcDataAnalyze analyze) {
		if (rcData.chipDataLen == 0) {
			return d_EMVCL_RC_FAILURE;
		}
		analyze.transResult = 1;
		analyze.cvmAnalysis = 0;
		return d_EMVCL_OK;
	}

	public void cancelTransaction() {
		started = false;
	}

	public int getLastError() {
		return lastError;
	}

	/** The version of a kernel module; its text is then in {@link #getRtnString()}. */
	public int getKernelCoreVersion(String name) {
		kernel.setLastResult(name + " v0.0.75");
		return d_EMVCL_OK;
	}

	public String getRtnString() {
		return kernel.lastResult();
	}
}
