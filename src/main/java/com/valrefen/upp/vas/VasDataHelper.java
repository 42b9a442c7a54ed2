/*
 * Parses and builds VAS payloads exchanged with the device. parseVasData walks a field-separated
 * response, reading Apple entries until it meets a Google entry, and parseKeyCardData reads
 * key-card responses. The create and get methods build payloads for merchant setup and VAS mode,
 * and disableVas sends a soft reset followed by a VAS disable message. Parsing failures in
 * parseVasData are logged rather than thrown.
 */
package com.valrefen.upp.vas;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.poilib.vas.AppleVasMerchant;
import com.valrefen.poilib.vas.GoogleVasMerchant;
import com.valrefen.poilib.vas.KeyCardType;
import com.valrefen.poilib.vas.KeyCardVasData;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.poilib.vas.VasType;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

import java.util.ArrayList;
import java.util.List;

public final class VasDataHelper {
	
	private VasDataHelper() {
	}
	
	/**
	 * Only responses starting with "60" are parsed, and anything else returns an empty list; on
	 * any exception the entries parsed before it are still returned.
	 */
	public static List<VasData> parseVasData(UppContext context, List<VasMerchant> merchants, ImmutableByteBuffer bytes, Logger logger) {
		List<String> encryptedMerchants = findAppleEncryptedMerchants(merchants);
		List<VasData> vasDataList = new ArrayList<>();
		
		try {
			ByteScanner bs = new ByteScanner(bytes, UppConstants.UPP_CHARSET);
			// The && short-circuits, so the second byte is read only when the first is '6'.
			if (bs.readByte() == '6' && bs.readByte() == '0') {
				//VAS data that we don't need
				bs.readUntilByte((byte) '\u001C');
				bs.readUntilByte((byte) '\u001C');
				
				while (!bs.hasReadAll()) {
					// A single digit picks the entry kind: 0 means Apple, anything else Google.
					int j = bs.readInt(1);
					bs.readUntilByte((byte) '\u001C');
					bs.readUntilByte((byte) '\u001C');
					if (j != 0) {
						// A Google entry ends parsing, so any bytes after it are never read.
						parseGoogleData(merchants, bs, vasDataList);
						return vasDataList;
					}
					parseAppleData(context, bs, encryptedMerchants, vasDataList);
				}
			}
		} catch(Exception ex) {
			logger.e("Error parsing VAS data: " + ex.getMessage(), ex);
		}
		
		return vasDataList;
	}
	
	/**
	 * Collects ids of Apple merchants with the encrypted flag set; parseAppleData hex-decodes the
	 * data of those merchants.
	 */
	private static List<String> findAppleEncryptedMerchants(List<VasMerchant> merchants) {
		List<String> encryptedIds = new ArrayList<>();
		for (VasMerchant m : merchants) {
			if (m instanceof AppleVasMerchant) {
				if (((AppleVasMerchant) m).isEncryptedFlag()) {
					encryptedIds.add(m.getId());
				}
			}
		}
		return encryptedIds;
	}
	
	private static void parseAppleData(UppContext context, ByteScanner bs, List<String> encryptedMerchants, List<VasData> vasDataList) {
		String merchantId = bs.readUntilByte(UppPayloadBuilder.FS).parseAsString(UppConstants.UPP_CHARSET);
		bs.readUntilByte(UppPayloadBuilder.FS);
		bs.readUntilByte(UppPayloadBuilder.FS);
		
		//The VAS data we want. Wish we could read until eof, but any ASCII char could be in the data
		String message = bs.readUntilByteOrRest((byte) (context.isRbaDevice() ? 29 : 28)).parseAsString(UppConstants.UPP_CHARSET);
		
		VasData vasData;
		if (encryptedMerchants.contains(merchantId)) {
			// The hex-decoded bytes become a String using the platform default charset, not
			// UPP_CHARSET.
			message = new String(Hex.decode(message));
			vasData = new VasData(merchantId, message, VasType.APPLE);
		}
		else {
			vasData = new VasData(merchantId, message, VasType.APPLE);
		}
		
		vasDataList.add(vasData);
	}
	
	/**
	 * Adds an entry only when the field ending at byte 0x1D reads "1"; otherwise nothing is added
	 * and the rest is left unread.
	 */
	private static void parseGoogleData(List<VasMerchant> merchants, ByteScanner bs, List<VasData> vasDataList) {
		//Parse and discard the leading fields
		bs.readUntilByte((byte) '\u001C');
		bs.readUntilByte((byte) '\u001C');
		if ("1".equalsIgnoreCase(bs.readUntilByte((byte) '\u001D').parseAsString(UppConstants.UPP_CHARSET))) {
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			
			//Parse the next field into VasData, and use the ID of the first Google merchant
			String data = bs.readUntilByte((byte) '\u001C').parseAsString(UppConstants.UPP_CHARSET);
			
			//Parse and discard the next 6 fields
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			bs.readUntilByte((byte) '\u001C');
			
			//Ignore the rest
			bs.readRestAsString();
			// No merchant id is read from the response, so the first Google merchant's id is used,
			// or an empty string when the list has none.
			vasDataList.add(new VasData(getFirstGoogleMerchantId(merchants), data, VasType.GOOGLE));
		}
	}
	
	private static String getFirstGoogleMerchantId(List<VasMerchant> merchants) {
		for (VasMerchant m : merchants) {
			if (m instanceof GoogleVasMerchant) {
				return m.getId();
			}
		}
		
		return "";
	}
	
	/**
	 * Any mode other than PAY_ONLY, SINGLE and DUAL maps to the VAS-only payload; a null mode
	 * makes the switch throw NullPointerException.
	 */
	public static byte[] getVasModePayload(UppVasMode mode) {
		switch (mode) {
			case PAY_ONLY:
				return UppMessageConstants.PAY_ONLY_VAS_MODE;
			case SINGLE:
				return UppMessageConstants.SINGLE_VAS_MODE;
			case DUAL:
				return UppMessageConstants.DUAL_VAS_MODE;
			default:
				return UppMessageConstants.VAS_ONLY_MODE;
		}
	}
	
	/**
	 * Fields follow a leading '6' and are split by fs(), with code "501" for Apple and "511" for
	 * Google; the casts rely on getType matching the subclass, else ClassCastException, and
	 * unsupported types return null.
	 */
	public static byte[] createVasMerchantPayload(VasMerchant merchant) {
		switch (merchant.getType()) {
			case APPLE:
				AppleVasMerchant appleMerchant = (AppleVasMerchant) merchant;
				// A null or empty URL is sent as a single space, and the payload ends with the
				// encrypted flag as "1" or "0"; the Google payload below instead ends with a
				// trailing separator.
				return new UppPayloadBuilder()
						.add((byte) '6')
						.fs()
						.add("501")
						.fs()
						.add(appleMerchant.getId())
						.fs()
						.add(StringUtil.isNullOrEmpty(appleMerchant.getUrl()) ? " " : appleMerchant.getUrl())
						.fs()
						.addSafe(appleMerchant.getFilter())
						.fs()
						.add(appleMerchant.isEncryptedFlag() ? "1" : "0")
						.build();
			case GOOGLE:
				GoogleVasMerchant googleMerchant = (GoogleVasMerchant) merchant;
				return new UppPayloadBuilder()
						.add((byte) '6')
						.fs()
						.add("511")
						.fs()
						.add(googleMerchant.getId())
						.fs()
						.addSafe(googleMerchant.getLocation())
						.fs()
						.addSafe(googleMerchant.getTerminal())
						.fs()
						.addSafe(googleMerchant.getMerchant())
						.fs()
						.addSafe(googleMerchant.getLanguage())
						.fs()
						.addSafe(googleMerchant.getCategory())
						.fs()
						.addSafe(googleMerchant.getFilter())
						.fs()
						.build();
			default:
				return null;
		}
	}
	
	/**
	 * Skips the first byte and requires "00" in the next two, else data is null and the type
	 * UNKNOWN; then one byte is skipped, a digit '1'–'5' picks the card type (any other leaves
	 * UNKNOWN), and the rest is the card data.
	 */
	public static VasData parseKeyCardData(UppMessage message) {
		KeyCardType keyCardType = KeyCardType.UNKNOWN;
		ImmutableByteBuffer bytes = message.getData();
		ByteScanner bs = new ByteScanner(bytes, UppConstants.UPP_CHARSET);
		bs.readByte();
		String keyCardData = null;
		if (bs.readByte() == '0' && bs.readByte() == '0') {
			bs.readByte(); //Skip 1 char we don't care about
			//Key card type
			switch (bs.readByte()) {
				case '1':
					keyCardType = KeyCardType.MIFARE_CLASSIC_1K;
					break;
				case '2':
					keyCardType = KeyCardType.MIFARE_ULTRALIGHT;
					break;
				case '3':
					keyCardType = KeyCardType.MIFARE_MINI;
					break;
				case '4':
					keyCardType = KeyCardType.MIFARE_CLASSIC_4K;
					break;
				case '5':
					keyCardType = KeyCardType.MIFARE_DESFIRE;
					break;
			}
			
			keyCardData = bs.readRestAsString();
		}
		
		return new KeyCardVasData(keyCardData, keyCardType);
	}
	
	/**
	 * Disables VAS.
	 * @param context UppContext instance
	 * @throws PoiLibFailureException Thrown if a POI device error occurs during this operation
	 */
	public static void disableVas(UppContext context) throws PoiLibFailureException {
		// RBA devices get an addDelay of 1_500 first, and the soft reset is always sent before the
		// disable message.
		if (context.isRbaDevice()) {
			context.addDelay(1_500);
		}
		context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
		context.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
	}
}
