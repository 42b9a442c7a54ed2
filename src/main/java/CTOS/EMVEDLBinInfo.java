/*
 * Public, unchecked fields that CtEMVEDL.getWhiteListMatchedBinInfo hands to the kernel to fill.
 * Each byte array starts empty rather than null and sits beside an int length field. Nothing here
 * keeps the two in step, so code that fills or reads the object must treat each length and its
 * array together.
 */
package CTOS;

/**
 * The whitelist entry that matches the card's BIN: whether it matched, whether its data is enciphered, and which fields to prompt for.
 */
public class EMVEDLBinInfo {
	public boolean isMatch;
	public int binLen;
	public byte[] binStart = new byte[0];
	public byte[] binEnd = new byte[0];
	public int brandLen;
	public byte[] brand = new byte[0];
	public int typeLen;
	public byte[] type = new byte[0];
	/**
	 * Fields come in groups led by a got flag, such as gotCipher with isCipher. The groups for
	 * expiry, CVV, postcode and address each also carry a prompt flag, a length range, a format
	 * and a label.
	 */
	public boolean gotCipher;
	public boolean isCipher;
	public boolean gotPanLen;
	public int panLenMin;
	public int panLenMax;
	public boolean invalidPanLen;
	public boolean gotMaskDigit;
	public int maskDigit1_BeginOfPan;
	public int maskDigit2_EndOfPan;
	public int maskDigit2_AfterDelimiter;
	public boolean gotExpdate;
	public boolean expdatePrompt;
	public int expdateLenMin;
	public int expdateLenMax;
	public int expdateFormatLen;
	public byte[] expdateFormat = new byte[0];
	public int expdateLabelLen;
	public byte[] expdateLabel = new byte[0];
	public boolean gotCVV;
	public boolean cvvPrompt;
	public int cvvLenMin;
	public int cvvLenMax;
	public int cvvFormatLen;
	public byte[] cvvFormat = new byte[0];
	public int cvvLabelLen;
	public byte[] cvvLabel = new byte[0];
	public boolean gotPostcode;
	public boolean postcodePrompt;
	public int postcodeLenMin;
	public int postcodeLenMax;
	public int postcodeFormatLen;
	public byte[] postcodeFormat = new byte[0];
	public int postcodeLabelLen;
	public byte[] postcodeLabel = new byte[0];
	public boolean gotAddr;
	public boolean addrPrompt;
	public int addrLenMin;
	public int addrLenMax;
	public int addrFormatLen;
	public byte[] addrFormat = new byte[0];
	public int addrLabelLen;
	public byte[] addrLabel = new byte[0];
}
