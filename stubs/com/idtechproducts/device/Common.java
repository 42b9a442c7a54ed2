/*
 * Stand-in for the IDTech device SDK (not served by any registry): its hex helpers.
 */
package com.idtechproducts.device;

public class Common {
    /** "9F1A02" gives {0x9F, 0x1A, 0x02}; spaces are skipped. */
    public static byte[] getByteArray(String hex) {
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getHexStringFromBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
