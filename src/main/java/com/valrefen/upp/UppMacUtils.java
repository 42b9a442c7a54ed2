package com.valrefen.upp;

import com.valrefen.poilib.util.Hex;

/**
 * Formats data for the MAC calculation of Interac messages.
 */
public final class UppMacUtils {
    private UppMacUtils() { }

    /**
     * The AES-encrypted PAN as the device gives it (hex text) as bytes; null or empty gives null.
     */
    public static byte[] formatPanForUpp(final String aesEncryptedPan) {
        if (aesEncryptedPan == null || aesEncryptedPan.isEmpty()) {
            return null;
        }
        return Hex.decode(aesEncryptedPan);
    }
}
