package com.valrefen.poilib.giftcard;

import com.valrefen.poilib.util.StringUtil;

/**
 * GiveX gift cards: 21-digit numbers starting with the GiveX prefix 603628.
 */
public final class GiveXUtils {

    private static final String GIVEX_PREFIX = "603628";
    private static final int GIVEX_LENGTH = 21;

    private GiveXUtils() { }

    public static boolean isGiveXGiftCard(final String pan) {
        return pan != null && pan.length() == GIVEX_LENGTH && pan.startsWith(GIVEX_PREFIX);
    }

    /**
     * Keeps the prefix and the last four digits, e.g. 603628*********** 1234 without the space.
     */
    public static String createMaskedPan(final String pan) {
        return pan.substring(0, GIVEX_PREFIX.length())
                + StringUtil.repeat('*', pan.length() - GIVEX_PREFIX.length() - 4)
                + pan.substring(pan.length() - 4);
    }
}
