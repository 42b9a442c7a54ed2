/*
 * Sorts a PAN into a scheme by fixed ranges of its leading digits; fromPanPrefix returns Visa,
 * MasterCard, Amex, Maestro or Unknown.
 */
package com.tellalix.chipdnamobile;

/**
 * The card scheme a PAN belongs to, by its leading digits.
 */
enum CardSchemeID {
    Visa,
    MasterCard,
    Amex,
    Maestro,
    Cash,
    Cheque,
    Unknown;

    /**
     * Needs at least four digits, since both prefixes are parsed before any test; for example
     * "2221..." gives four 2221, so MasterCard.
     */
    static CardSchemeID fromPanPrefix(String prefix) {
        int two = Integer.parseInt(prefix.substring(0, 2));
        int four = Integer.parseInt(prefix.substring(0, 4));
        if (prefix.startsWith("4")) {
            return Visa;
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return MasterCard;
        } else if (two == 34 || two == 37) {
            return Amex;
        } else if (two == 50 || (two >= 56 && two <= 69)) {
            return Maestro;
        }
        return Unknown;
    }
}
