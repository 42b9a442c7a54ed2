package com.valrefen.upp;

import java.io.ByteArrayOutputStream;

/**
 * Builds the data of a UPP message: ASCII fields separated by FS (0x1C).
 */
public class UppPayloadBuilder {
    public static final byte FS = 0x1C;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public UppPayloadBuilder add(final String value) {
        return add(value.getBytes(UppConstants.UPP_CHARSET));
    }

    /**
     * Adds nothing for null.
     */
    public UppPayloadBuilder addSafe(final String value) {
        return value == null ? this : add(value);
    }

    /**
     * Adds a form element's text; a read-only element gets ",R" after it, so the card holder
     * cannot change it.
     */
    public UppPayloadBuilder add(final String value, final boolean readOnly) {
        add(value);
        return readOnly ? add(",R") : this;
    }

    public UppPayloadBuilder add(final byte value) {
        out.write(value);
        return this;
    }

    public UppPayloadBuilder add(final char value) {
        return add((byte) value);
    }

    public UppPayloadBuilder add(final byte[] value) {
        out.write(value, 0, value.length);
        return this;
    }

    /**
     * Adds the decimal digits of value.
     */
    public UppPayloadBuilder add(final int value) {
        return add(Integer.toString(value));
    }

    /**
     * Adds the decimal digits of value, left-padded with zeros to width, e.g. 7 at width 4 gives
     * "0007".
     */
    public UppPayloadBuilder add(final int value, final int width) {
        return add(String.format(UppConstants.UPP_LOCALE, "%0" + width + "d", value));
    }

    public UppPayloadBuilder fs() {
        return add(FS);
    }

    public UppPayloadBuilder fs(final int count) {
        for (int i = 0; i < count; i++) {
            fs();
        }
        return this;
    }

    public byte[] build() {
        return out.toByteArray();
    }
}
