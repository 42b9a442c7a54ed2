package com.valrefen.poilib;

import java.util.Locale;
import java.util.Objects;

/**
 * SemanticVersion: Represents a version string of numeric parts separated by dots, with an optional suffix.
 */
public class SemanticVersion implements Comparable<SemanticVersion> {

    /**
     * Strict accepts exactly four dot-separated numbers, for example 1.2.3.4. Non-strict needs two
     * or more numbers and allows a dash suffix, such as 1.2-5 or 1.2-5-rc1.
     */
    private static final String STRICT_REGEX = "^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$";
    private static final String NONSTRICT_REGEX = "^\\d+([.]\\d+)+(-\\d+(-[0-9A-z]+)*)?";

    private final String version;

    private SemanticVersion(final String version) {
        this.version = version;
    }

    /**
     * Get the raw version string.
     * @return the version string
     */
    public final String get() {
        return version;
    }

    /**
     * Parses a semantic version from a String
     * @param version The string representing the version (two or more numeric parts separated by dots, plus optional suffix)
     * @return the resulting SemanticVersion object
     * @throws IllegalArgumentException in the event the given version string is not valid semantic version
     */
    public static SemanticVersion parse(final String version) {
        return parse(version, false);
    }

    /**
     * Parses a semantic version from a String
     * @param version The string representing the version
     * @param strict If true, the string must consist of exactly four numeric parts separated by dots
     * @return the resulting SemanticVersion object
     * @throws IllegalArgumentException in the event the given version string is not valid semantic version
     */
    public static SemanticVersion parse(final String version, boolean strict) {
        if (version == null || !version.matches(strict ? STRICT_REGEX : NONSTRICT_REGEX)) {
            throw new IllegalArgumentException("Invalid version");
        }
        return new SemanticVersion(version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(SemanticVersion other) {
        if (other == null) {
            // Any version ranks above null.
            return 1;
        } else {
            String thisVersion = this.get();
            String otherVersion = other.get();

            // Dots and dashes both split, so 1.2-5 compares as the parts 1, 2 and 5. A missing
            // part counts as 0, so 1.2 compares equal to 1.2.0.
            String[] thisParsed = thisVersion.split("[.\\-]");
            String[] otherParsed = otherVersion.split("[.\\-]");
            int length = Math.max(thisParsed.length, otherParsed.length);
            for(int i = 0; i < length; i++) {
                try {
                    int thisPart = (i < thisParsed.length)? Integer.parseInt(thisParsed[i]) : 0;
                    int thatPart = (i < otherParsed.length)? Integer.parseInt(otherParsed[i]) : 0;
                    if(thisPart < thatPart) {
                        return -1;
                    } else if (thisPart > thatPart) {
                        return 1;
                    }
                } catch (NumberFormatException exception) {
                    // For a non-numeric part, equal text (ignoring case) moves on to the next
                    // part. Text ranks above a number or a missing part; two texts compare ignoring case.
                    int thisRank = textRank(thisParsed, i);
                    int thatRank = textRank(otherParsed, i);
                    if (thisRank != thatRank) {
                        return thisRank < thatRank ? -1 : 1;
                    }
                    int result = thisParsed[i].compareToIgnoreCase(otherParsed[i]);
                    if (result != 0) {
                        return result < 0 ? -1 : 1;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        // Equality follows compareTo, so 1.2 and 1.2.0 are equal although their strings differ.
        return compareTo((SemanticVersion) other) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        String[] parts = this.get().split("[.\\-]");
        int end = parts.length;
        while (end > 0 && textRank(parts, end - 1) == 0 && Integer.parseInt(parts[end - 1]) == 0) {
            end--;
        }
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + (textRank(parts, i) == 0 ? Integer.parseInt(parts[i]) : parts[i].toLowerCase(Locale.ROOT).hashCode());
        }
        return hash;
    }

    private static int textRank(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            Integer.parseInt(parts[i]);
            return 0;
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return this.version;
    }

}
