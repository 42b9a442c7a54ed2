package CTOS;

import ctos.device.TerminalEmvKernel;

/**
 * The <code>CtSC</code> class is the smart card slot of the CTOS device.
 */
public class CtSC {
	private static final int d_SC_PRESENT = 0x01;

	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();
	private int status = 0;

	/** Refreshes the status of the slot given; {@link #getStatus()} then reads it (0: no card). */
	public int status(int slot) {
		status = kernel.card(TerminalEmvKernel.Entry.INSERT) != null ? d_SC_PRESENT : 0;
		return 0;
	}

	public int getStatus() {
		return status;
	}
}
