package com.valrefen.upp;

import java.util.regex.Pattern;

/**
 * Matches card numbers against a 10 character mask. The first nine characters are digits or 'X'/'x'
 * wildcards and the last character is the card designator.
 */
public class UppContextBinServiceCodeMask {

    /**
     * American Express designator
     */
    public static final char AMEX = 'H';

    private final char cardDesignator;
    private final Pattern regularExpression;

    /**
     * Builds the regular expression from the mask.
     *
     * @param mask The 10 character mask
     */
    public UppContextBinServiceCodeMask(final String mask) {
        // A null mask throws NullPointerException here, before the length check.
        final char[] maskCharacters = mask.toCharArray();
        if (maskCharacters.length != 10) {
            throw new IllegalArgumentException("Mask should be 10 characters long.");
        }
        // The designator is not validated; any character is accepted in the tenth position.
        this.cardDesignator = maskCharacters[9];
        final StringBuilder regex = new StringBuilder();
        regex.append("^");
        // Only the first nine characters become the pattern, anchored with ^ and $. Text must
        // therefore be exactly nine digits to match. For example, "4XXXXXXXXH" compiles to
        // ^[4][0-9]…[0-9]$: it matches "412345678" but not "4123456789".
        for (int i = 0; i <= 8; ++i) {
            final char c = maskCharacters[i];
            switch (c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    regex.append("[").append(maskCharacters[i]).append("]");
                    break;

                case 'x':
                case 'X':
                    regex.append("[0-9]");
                    break;

                default:
                    throw new IllegalArgumentException("Invalid character in mask.");
            }
        }
        regex.append("$");
        this.regularExpression = Pattern.compile(regex.toString());
    }

    /**
     * Checks whether the text matches the currently loaded mask regular expression
     *
     * @param text The text to be compared in contrast to the regular expression
     * @return true if compared matches the mask; false otherwise
     */
    public boolean matches(final String text) {
        // A null text throws NullPointerException. matches() requires the whole string to fit the
        // pattern, not just a prefix.
        return this.regularExpression.matcher(text).matches();
    }

    /**
     * Returns the card designator, the last character of the mask.
     *
     * @return the card designator
     */
    public char getCardDesignator() {
        return this.cardDesignator;
    }

    /**
     * Returns the regular expression pattern for this mask
     *
     * @return String with the regular expression pattern
     */
    public String getPattern() {
        return regularExpression.pattern();
    }
}
