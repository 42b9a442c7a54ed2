package com.tellalix.chipdnamobile;

/**
 * The terminal's currency: ISO code, numeric code (as the card tags 5F2A carry it) and the
 * number of minor-unit digits.
 */
class Currency {
    private final String code;

    Currency(String code) {
        this.code = code;
    }

    String getCharCode() {
        return code;
    }

    String getNumericCode() {
        return String.format(java.util.Locale.ROOT, "%03d", java.util.Currency.getInstance(code).getNumericCode());
    }

    int getExponent() {
        return Math.max(0, java.util.Currency.getInstance(code).getDefaultFractionDigits());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Currency && ((Currency) other).code.equalsIgnoreCase(code);
    }

    @Override
    public int hashCode() {
        return code.toUpperCase(java.util.Locale.ROOT).hashCode();
    }
}
