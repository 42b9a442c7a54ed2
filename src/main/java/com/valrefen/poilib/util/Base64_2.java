package com.valrefen.poilib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (with padding) that does not depend on android.util.Base64. The flags
 * argument is kept for its callers; only the default form (0) is used.
 */
public final class Base64_2 {

    private Base64_2() { }

    public static String encodeToString(final byte[] input, final int flags) {
        return Base64.getEncoder().encodeToString(input);
    }

    public static byte[] decode(final String input, final int flags) {
        return Base64.getMimeDecoder().decode(input.getBytes(StandardCharsets.US_ASCII));
    }
}
