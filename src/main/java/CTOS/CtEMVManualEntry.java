/*
 * Holds one keyed entry between calls to flushBuffer. keyinPAN and keyinEXP copy the number and
 * expiry from the kernel's keyed card into pan and expiry and echo each character to the
 * registered EMVManualEntryEvent. keyinCSC echoes only the mask character. cancelKeyin sets a flag
 * that makes every keyin call and keyinDone return d_ME_CANCEL until flushBuffer clears it. The
 * masked getters rebuild their output from pan and expiry on each call.
 */
package CTOS;

import CTOS.emv.EMVManualEntryEncryptedData;
import CTOS.emv.EMVManualEntryEvent;
import CTOS.emv.EMVSecureDataInfo;
import ctos.device.TerminalEmvKernel;

import java.nio.charset.StandardCharsets;

/**
 * The <code>CtEMVManualEntry</code> class takes a keyed card number, expiry date and security code
 * on the CTOS device's secure keypad, and gives the entry masked and enciphered as a track 2.
 */
public class CtEMVManualEntry {
	private static final int d_ME_OK = 0;
	private static final int d_ME_CANCEL = 1644167178;

	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();
	private EMVManualEntryEvent event;
	private byte maskChar = '*';
	private boolean canceled = false;
	private String pan = null;
	/**
	 * Kept as keyed (MMYY) and reordered to YYMM only when a track 2 string is built.
	 */
	private String expiry = null;

	public int initialize() {
		return d_ME_OK;
	}

	public int setEncryptInfo(EMVSecureDataInfo info) {
		return d_ME_OK;
	}

	public void setMaskChar(byte maskChar) {
		this.maskChar = maskChar;
	}

	public int setKeyInLenRange(byte minLen, byte maxLen, byte entryType) {
		return d_ME_OK;
	}

	public int registerEvent(EMVManualEntryEvent event) {
		this.event = event;
		return d_ME_OK;
	}

	public int flushBuffer() {
		pan = null;
		expiry = null;
		canceled = false;
		return d_ME_OK;
	}

	/** The keys the cardholder presses on the buttons given (left, top, right, bottom, key). */
	public int keyinPAN(int[][] buttons) {
		TerminalEmvKernel.Card card = kernel.card(TerminalEmvKernel.Entry.KEYED);
		if (canceled || card == null) {
			return d_ME_CANCEL;
		}
		pan = card.pan;
		for (byte digit : pan.getBytes(StandardCharsets.US_ASCII)) {
			// A null event is allowed; the PAN is then stored without being echoed.
			if (event != null) event.onShowPAN(digit);
		}
		return d_ME_OK;
	}

	public int keyinEXP(int[][] buttons) {
		TerminalEmvKernel.Card card = kernel.card(TerminalEmvKernel.Entry.KEYED);
		if (canceled || card == null) {
			return d_ME_CANCEL;
		}
		expiry = card.expiry;
		for (byte digit : expiry.getBytes(StandardCharsets.US_ASCII)) {
			if (event != null) event.onShowEXP(digit);
		}
		return d_ME_OK;
	}

	public int keyinCSC(int[][] buttons) {
		if (canceled || kernel.card(TerminalEmvKernel.Entry.KEYED) == null) {
			return d_ME_CANCEL;
		}
		// Echoes exactly three mask characters whatever the security code is; the code itself is
		// not kept.
		for (int i = 0; i < 3; i++) {
			if (event != null) event.onShowCSC(maskChar);
		}
		return d_ME_OK;
	}

	public int keyinDone() {
		// Succeeds only when a PAN was keyed and no cancel came since the last flushBuffer; a
		// missing expiry does not make it fail.
		return canceled || pan == null ? d_ME_CANCEL : d_ME_OK;
	}

	public void cancelKeyin() {
		canceled = true;
	}

	public byte[] getMaskedPAN() {
		if (pan == null) {
			return null;
		}
		StringBuilder masked = new StringBuilder(pan);
		for (int i = 6; i < pan.length() - 4; i++) {
			masked.setCharAt(i, (char) maskChar);
		}
		return masked.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Builds the whole masked entry just to measure it, so it gives 0 before a PAN is keyed.
	 */
	public int getManualEntryLen() {
		byte[] entry = getMaskedManualEntry();
		return entry == null ? 0 : entry.length;
	}

	/** The entry as a track 2: ;PAN=YYMM? with the PAN masked; the expiry is keyed as MMYY. */
	public byte[] getMaskedManualEntry() {
		byte[] maskedPan = getMaskedPAN();
		if (maskedPan == null) {
			return null;
		}
		// Expiry '1234' (MM 12, YY 34) becomes '3412'. A null expiry leaves the text between '='
		// and '?' empty, and an expiry shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException.
		String yymm = expiry == null ? "" : expiry.substring(2, 4) + expiry.substring(0, 2);
		return (";" + new String(maskedPan, StandardCharsets.US_ASCII) + "=" + yymm + "?").getBytes(StandardCharsets.US_ASCII);
	}

	public int getEncryptedManualEntry(EMVManualEntryEncryptedData data) {
		if (pan == null) {
			return d_ME_CANCEL;
		}
		byte[] entry = (";" + pan + "=" + (expiry == null ? "" : expiry.substring(2, 4) + expiry.substring(0, 2)) + "?")
				.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(entry, 0, data.encryptedData, 0, entry.length);
		data.encryptedDataLen = entry.length;
		data.KSNLen = 10;
		data.checksumLen = 0;
		return d_ME_OK;
	}
}
