package CTOS.emv;

/**
 * Callbacks of a manual (keyed) entry: each key the cardholder presses, per field; 0x08 clears the
 * field.
 */
public class EMVManualEntryEvent {
	public void onShowPAN(byte digitChar) { }

	public void onShowEXP(byte digitChar) { }

	public void onShowCSC(byte digitChar) { }

	public void onShowADR(byte digitChar) { }

	public void onShowZIP(byte digitChar) { }
}
