package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One EMV data element: its tag id and value bytes, with the form the value is shown in
 * (ASCII text, binary shown as hex, or BCD digits).
 */
public final class ChipTag {

    public enum Format {
        ASCII,
        BINARY,
        BCD
    }

    private final int id;
    private final byte[] value;
    private final Format format;

    private ChipTag(final int id, final byte[] value, final Format format) {
        this.id = id;
        this.value = value;
        this.format = format;
    }

    /**
     * A tag holding text, stored as its ASCII bytes.
     */
    public static ChipTag createAscii(final int id, final String text) {
        return new ChipTag(id, text.getBytes(StandardCharsets.US_ASCII), Format.ASCII);
    }

    public static ChipTag createAscii(final int id, final ImmutableByteBuffer bytes) {
        return new ChipTag(id, bytes.toArray(), Format.ASCII);
    }

    /**
     * A binary tag given as hex text, e.g. "9F37" gives the bytes 9F 37.
     */
    public static ChipTag createAsciiFromHex(final int id, final String hex) {
        return new ChipTag(id, Hex.decode(hex), Format.BINARY);
    }

    public static ChipTag createAsciiFromHex(final int id, final ImmutableByteBuffer bytes) {
        return new ChipTag(id, bytes.toArray(), Format.BINARY);
    }

    /**
     * A numeric tag from ASCII digits, packed two digits a byte, e.g. "000000001234" gives
     * 00 00 00 00 12 34.
     */
    public static ChipTag createBcd(final int id, final ImmutableByteBuffer asciiDigits) {
        String digits = asciiDigits.parseAsString(StandardCharsets.US_ASCII);
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                throw new IllegalArgumentException("Not a BCD digit string: " + digits);
            }
        }
        return new ChipTag(id, Hex.decode(digits), Format.BCD);
    }

    public static ChipTag createBcd(final int id, final int value, final int digits) {
        return createBcd(id, (long) value, digits);
    }

    public static ChipTag createBcd(final int id, final long value, final int digits) {
        return new ChipTag(id, Hex.encodeBCD(value, digits), Format.BCD);
    }

    public int getId() {
        return id;
    }

    /**
     * @return the tag id in upper-case hex, e.g. "9F02"
     */
    public String getIdAsHexString() {
        return Integer.toHexString(id).toUpperCase();
    }

    public byte[] getValue() {
        return value;
    }

    public Format getFormat() {
        return format;
    }

    /**
     * @return the value as text for ASCII tags, else as hex (BCD digits read the same way)
     */
    public String getTextValue() {
        return format == Format.ASCII ? new String(value, StandardCharsets.US_ASCII) : Hex.encode(value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ChipTag && ((ChipTag) other).id == id
                && Arrays.equals(((ChipTag) other).value, value);
    }

    @Override
    public int hashCode() {
        return 31 * id + Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Integer.toHexString(id).toUpperCase() + "=" + getTextValue();
    }
}
