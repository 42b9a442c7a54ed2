package com.valrefen.upp.card;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats amounts as the device takes them: whole minor units with no separator, e.g. 12.34
 * gives "1234" and 1 gives "100".
 */
public final class AmountFormatter {
    private AmountFormatter() { }

    public static String formatAmount(final BigDecimal amount) {
        return amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
