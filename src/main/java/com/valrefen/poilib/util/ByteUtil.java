/*
 * Copies byte arrays; the one-argument copy passes null through, and the length copy pads with
 * zero bytes when length exceeds the source.
 */
package com.valrefen.poilib.util;

import java.util.Arrays;

public final class ByteUtil {

    private ByteUtil() { }

    public static byte[] copy(final byte[] source) {
        return source == null ? null : source.clone();
    }

    /**
     * @return the first length bytes of source
     */
    public static byte[] copy(final byte[] source, final int length) {
        return Arrays.copyOf(source, length);
    }
}
