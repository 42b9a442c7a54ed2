package CTOS;

import ctos.device.TerminalEmvKernel;

/**
 * The <code>CtEMVEDL</code> class is the CTOS device's BIN whitelist (secure BIN): which card ranges
 * may leave the device in clear, and which fields a keyed entry prompts for.
 */
public class CtEMVEDL {
	private static final int d_EDL_OK = 0;
	private static final int d_EDL_FAIL = 0x62000001;

	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();
	private String whiteListFile = null;

	public CtEMVEDL() {
		CTOS_CtEMVEDL_VERSION.showVersion();
	}

	public int initialize() {
		return d_EDL_OK;
	}

	/** A control setting; its state ("Enabled" or "Disabled") is then in {@link #getRtnString()}. */
	public int getControlSetting(int flag) {
		kernel.setLastResult("Enabled");
		return d_EDL_OK;
	}

	public int setWhiteListFile(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return d_EDL_FAIL;
		}
		whiteListFile = fileName;
		return d_EDL_OK;
	}

	public int getWhiteListMatchedBinInfo(EMVEDLBinInfo info) {
		kernel.binInfo(info);
		return d_EDL_OK;
	}

	public String getRtnString() {
		return kernel.lastResult();
	}
}
