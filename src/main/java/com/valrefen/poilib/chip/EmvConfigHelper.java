package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Hex;

/**
 * Helpers for EMV configuration values.
 */
public final class EmvConfigHelper {

    /** Tags of a certification authority public key in the contact configuration. */
    public static final long ContactPublicKeyTagId = 0x9F8104L;
    public static final long ContactPublicKeyExponentTagId = 0x9F8103L;
    public static final long ContactPublicKeyChecksumTagId = 0x9F8102L;

    private static final int RID_LENGTH = 10;

    private EmvConfigHelper() { }

    /**
     * @return the registered application provider id, the first five bytes of the AID, e.g.
     * "A000000003" of "A0000000031010"; null for a null AID
     */
    public static String getRegisteredAppProviderIdFromAid(final String aid) {
        if (aid == null) {
            return null;
        }
        final String hex = aid.replace(" ", "");
        return hex.length() <= RID_LENGTH ? hex : hex.substring(0, RID_LENGTH);
    }

    /**
     * @return the proprietary extension after the provider id, e.g. "1010" of
     * "A0000000031010"; empty when there is none, null for a null AID
     */
    public static String getProprietaryAppIdExtensionFromAid(final String aid) {
        if (aid == null) {
            return null;
        }
        final String hex = aid.replace(" ", "");
        return hex.length() <= RID_LENGTH ? "" : hex.substring(RID_LENGTH);
    }

    /**
     * @return the hex TLV of the tag and hex value (spaces ignored), e.g. tag 0xDF8242 with
     * "0102" gives "DF8242020102"
     */
    public static String formTagLengthValueString(final long tagId, final String hexValue) {
        final String value = hexValue.replace(" ", "");
        final int length = value.length() / 2;
        final String lengthHex;
        if (length < 0x80) {
            lengthHex = String.format("%02X", length);
        } else if (length <= 0xFF) {
            lengthHex = String.format("81%02X", length);
        } else {
            lengthHex = String.format("82%04X", length);
        }
        return Long.toHexString(tagId).toUpperCase() + lengthHex + Hex.encode(Hex.decode(value));
    }
}
