package com.valrefen.poilib.dcc;

import com.valrefen.poilib.chip.ChipTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class DccUtil {

    private static final int TAG_AMOUNT_AUTHORISED = 0x9F02;
    private static final int TAG_TRANSACTION_CURRENCY_CODE = 0x5F2A;
    private static final int TAG_TRANSACTION_CURRENCY_EXPONENT = 0x5F36;

    private DccUtil() { }

    /**
     * The tags that turn the card's transaction into the card holder's currency: the foreign
     * amount in minor units, the foreign currency's numeric code and its exponent. Nothing when
     * the rates hold no foreign amount or currency.
     */
    public static List<ChipTag> getDccTags(final DccRatesData rates) {
        final List<ChipTag> tags = new ArrayList<>();
        final BigDecimal amount = rates.getForeignAmount();
        final String currency = rates.getForeignCurrency();
        if (amount == null || currency == null) {
            return tags;
        }
        final int exponent = getMinorUnits(currency, Math.max(amount.scale(), 0));
        tags.add(ChipTag.createBcd(TAG_AMOUNT_AUTHORISED,
                amount.setScale(exponent, RoundingMode.HALF_UP).movePointRight(exponent).longValueExact(), 12));
        tags.add(ChipTag.createBcd(TAG_TRANSACTION_CURRENCY_CODE, Long.parseLong(currency), 4));
        tags.add(ChipTag.createBcd(TAG_TRANSACTION_CURRENCY_EXPONENT, exponent, 2));
        return tags;
    }

    private static int getMinorUnits(final String numericCode, final int fallback) {
        final int code = Integer.parseInt(numericCode);
        for (final Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == code && c.getDefaultFractionDigits() >= 0) {
                return c.getDefaultFractionDigits();
            }
        }
        return fallback;
    }
}
