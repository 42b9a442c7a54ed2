package com.valrefen.poilib.util;

/**
 * Hexadecimal and BCD conversions.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() { }

    /**
     * @return the bytes as upper-case hex, two characters a byte
     */
    public static String encode(final byte[] data) {
        return encode(data, 0, data.length);
    }

    public static String encode(final byte[] data, final int offset, final int length) {
        final StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            builder.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * @return the bytes as upper-case hex with the separator between bytes, e.g. "01 AB"
     */
    public static String encode(final byte[] data, final char separator) {
        return encode(data, 0, data.length, separator);
    }

    public static String encode(final byte[] data, final int offset, final int length, final char separator) {
        final StringBuilder builder = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                builder.append(separator);
            }
            builder.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Decodes hex text (either case) into bytes.
     *
     * @throws IllegalArgumentException on an odd length or a character that is no hex digit
     */
    public static byte[] decode(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even length: " + hex);
        }
        final byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
        }
        return result;
    }

    private static int digit(final char c) {
        final int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return value;
    }

    /**
     * Packs a non-negative number into BCD, two digits a byte, left-padded with zeros to the
     * given number of digits (rounded up to even), e.g. 1234 with 12 digits gives 00 00 00 00 12 34.
     */
    public static byte[] encodeBCD(final long value, final int digits) {
        if (value < 0) {
            throw new IllegalArgumentException("BCD value must not be negative: " + value);
        }
        String text = Long.toString(value);
        final int width = digits + (digits % 2);
        if (text.length() > width) {
            throw new IllegalArgumentException(value + " does not fit in " + digits + " BCD digits");
        }
        while (text.length() < width) {
            text = "0" + text;
        }
        return decode(text);
    }
}
