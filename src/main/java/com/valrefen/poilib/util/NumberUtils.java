package com.valrefen.poilib.util;

public final class NumberUtils {

    private NumberUtils() { }

    /**
     * @return the parsed number, or defaultValue when value is null or no integer
     */
    public static int tryParseInt(final String value, final int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
