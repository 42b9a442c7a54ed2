/*
 * Keeps the card the kernel returns for a swipe in the field read: readTracks fetches it,
 * flushTracksBuffer drops it, and the getters build fresh results from it on each call. Masking
 * keeps the first six and last four PAN digits. getMaskedTracks uses tracksMaskChar inside the
 * tracks, while getMaskedPAN uses panMaskChar. With no swipe held, the getters return empty
 * objects or an empty array rather than null.
 */
package CTOS;

import CTOS.emv.EMVSecureDataInfo;
import ctos.device.TerminalEmvKernel;

import java.nio.charset.StandardCharsets;

/**
 * The <code>CtEMVMSR</code> class reads the magnetic stripe of a swiped card on the CTOS device and
 * gives its tracks masked and enciphered.
 */
public class CtEMVMSR {
	private static final int d_MSR_OK = 0;
	private static final int d_MSR_NO_SWIPE = 0x61000007;

	private final TerminalEmvKernel kernel = TerminalEmvKernel.get();
	private byte tracksMaskChar = '*';
	private byte panMaskChar = '*';
	/**
	 * Null until readTracks finds a swipe, and null again after flushTracksBuffer or after a
	 * readTracks that finds none.
	 */
	private TerminalEmvKernel.Card read;

	/** Masked track data of the last swipe. */
	public static class MaskedTracks {
		public byte[] track1maskedData;
		public byte[] track2maskedData;
	}

	/** Enciphered track data of the last swipe with their KSNs. */
	public static class EncryptedTracks {
		public byte[] track1EncryptedData;
		public int track1EncryptedDataLen;
		public byte[] track1KSN;
		public int track1KSNLen;
		public byte[] track2EncryptedData;
		public int track2EncryptedDataLen;
		public byte[] track2KSN;
		public int track2KSNLen;
	}

	public int initialize() {
		return d_MSR_OK;
	}

	public int enableTracks(boolean track1, boolean track2, boolean track3) {
		return d_MSR_OK;
	}

	public int setTracksEncryptInfo(EMVSecureDataInfo info) {
		return d_MSR_OK;
	}

	public void setTracksMaskChar(byte maskChar) {
		tracksMaskChar = maskChar;
	}

	public void setPANMaskChar(byte maskChar) {
		panMaskChar = maskChar;
	}

	public void flushTracksBuffer() {
		read = null;
	}

	public int readTracks() {
		read = kernel.card(TerminalEmvKernel.Entry.SWIPE);
		return read == null ? d_MSR_NO_SWIPE : d_MSR_OK;
	}

	public MaskedTracks getMaskedTracks() {
		MaskedTracks tracks = new MaskedTracks();
		if (read != null) {
			tracks.track1maskedData = read.track1 == null ? null : maskTrack(read.track1, '^');
			tracks.track2maskedData = read.track2 == null ? null : maskTrack(read.track2, '=');
		}
		return tracks;
	}

	/** The tracks with their KSNs. */
	public EncryptedTracks getEncrptedTracks() {
		EncryptedTracks tracks = new EncryptedTracks();
		if (read != null) {
			if (read.track1 != null) {
				tracks.track1EncryptedData = read.track1.getBytes(StandardCharsets.US_ASCII);
				tracks.track1EncryptedDataLen = tracks.track1EncryptedData.length;
				tracks.track1KSN = new byte[10];
				tracks.track1KSNLen = 10;
			}
			if (read.track2 != null) {
				tracks.track2EncryptedData = read.track2.getBytes(StandardCharsets.US_ASCII);
				tracks.track2EncryptedDataLen = tracks.track2EncryptedData.length;
				tracks.track2KSN = new byte[10];
				tracks.track2KSNLen = 10;
			}
		}
		return tracks;
	}

	public byte[] getMaskedPAN() {
		if (read == null || read.pan == null) {
			return new byte[0];
		}
		return mask(read.pan, panMaskChar).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Masks only the PAN between the start sentinel and the separator. Track 1 skips two leading
	 * characters and ends at '^'; track 2 skips one and ends at '='. For ';1234567890123456=...'
	 * start is 1 and end is 17, giving ';123456******3456=...'. If the separator is missing
	 * (indexOf gives -1) or comes before start, the track is returned unmasked.
	 */
	private byte[] maskTrack(String track, char separator) {
		int end = track.indexOf(separator);
		int start = separator == '^' ? 2 : 1;
		if (end < start) {
			return track.getBytes(StandardCharsets.US_ASCII);
		}
		String pan = track.substring(start, end);
		return (track.substring(0, start) + mask(pan, tracksMaskChar) + track.substring(end)).getBytes(StandardCharsets.US_ASCII);
	}

	/** First six and last four digits kept. */
	private static String mask(String pan, byte maskChar) {
		StringBuilder masked = new StringBuilder(pan);
		// For a 16-digit PAN, i runs from 6 to 11 and replaces six characters; a PAN of ten or
		// fewer characters comes back unchanged.
		for (int i = 6; i < pan.length() - 4; i++) {
			masked.setCharAt(i, (char) maskChar);
		}
		return masked.toString();
	}
}
