/*
 * Static text helpers with no shared state: leftPad builds its padding through repeat, and the
 * one-argument join delegates to the separator form with a comma.
 */
package com.valrefen.poilib.util;

import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String repeat(char ch, int count) {
        // A negative count returns an empty string before the StringBuilder constructor is
        // reached, because that constructor rejects a negative capacity; a count of zero also
        // yields an empty string, through the loop.
        if (count < 0) {
            return "";
        }
        StringBuilder accumulator = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            accumulator.append(ch);
        }
        return accumulator.toString();
    }

    public static String leftPad(String string, int length, char pad) {
        if (string == null) {
            return null;
        }
        int stringLength = string.length();
        // Example: leftPad("7", 3, '0') gives padLength 2 and returns "007". A string already at
        // or past the target length comes back unchanged and is never truncated.
        int padLength = length - stringLength;
        if (padLength <= 0) {
            return string;
        } else {
            return StringUtil.repeat(pad, padLength).concat(string);
        }
    }

    public static String takeLast(String str, int amount) {
        // Needs 0 <= amount <= str.length(), or substring throws; for example takeLast("abcd", 2)
        // is "cd".
        int start = str.length();
        return str.substring(start - amount, start);
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static <T> String join(List<T> list) {
        return join(list, ',');
    }

    public static <T> String join(List<T> list, char sep) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            if (i != list.size() - 1) {
                builder.append(sep);
            }
        }
        return builder.toString();
    }
}
