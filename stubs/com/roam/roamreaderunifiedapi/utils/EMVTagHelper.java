// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.utils;

/** Reads EMV values the reader returns. */
public final class EMVTagHelper {
    private EMVTagHelper() {}

    /** The cryptogram type in the two high bits of the Cryptogram Information Data (tag 9F27). */
    public enum CryptogramInformationData { AAC, TC, ARQC, AAR }

    public static CryptogramInformationData getCryptogramInformationDataEnum(String cidHex) {
        if (cidHex == null || cidHex.length() < 2) {
            return null;
        }
        int cid = Integer.parseInt(cidHex.substring(0, 2), 16);
        return CryptogramInformationData.values()[(cid >> 6) & 0x03];
    }
}
