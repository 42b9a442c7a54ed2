package com.tellalix.chipdnamobile;

import java.util.Currency;
import java.util.Locale;

/**
 * Amounts in minor units as text.
 */
class AmountUtils {
    /** 1250 GBP gives "12.50"; a currency without minor units gives "1250". */
    static String formatAmount(String currency, long minorUnits) {
        int exponent = Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        if (exponent == 0) {
            return String.valueOf(minorUnits);
        }
        long unit = (long) Math.pow(10, exponent);
        return String.format(Locale.ROOT, "%d.%0" + exponent + "d", minorUnits / unit, minorUnits % unit);
    }
}
