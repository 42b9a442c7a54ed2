/*
 * Holds the fixed set of currencies as shared PoiCurrency constants and resolves ISO codes to
 * them. Lookups scan a private array in declaration order. values() hands out copies of that
 * array, so callers cannot change the shared list. getCurrencyFromIsoCode wraps the null-returning
 * lookup with a USD fallback.
 */
package com.valrefen.poilib.currency;

import java.util.Locale;

/**
 * Enumeration of supported currencies
 */
public final class SupportedCurrency
{
    public static final PoiCurrency USD = new PoiCurrency("USD", "$", "$", Placement.Left, false);
    public static final PoiCurrency CAD = new PoiCurrency("CAD", "$", "$", Placement.Left, false);
    public static final PoiCurrency MXN = new PoiCurrency("MXN", "$", "$", Placement.Left, false);
    public static final PoiCurrency EUR = new PoiCurrency("EUR", "EUR", "\u20AC", Placement.Left, false);
    public static final PoiCurrency GBP = new PoiCurrency("GBP", "GBP", "\u00A3", Placement.Left, false);
    public static final PoiCurrency BGN = new PoiCurrency("BGN", "BGN", "лв.", Placement.Right, true);
    public static final PoiCurrency CZK = new PoiCurrency("CZK", "CZK", "Kč", Placement.Right, true);
    /**
     * Right-placed currencies with a space render as amount, space, symbol, e.g. "10 Ft" for HUF.
     */
    public static final PoiCurrency HUF = new PoiCurrency("HUF", "Ft", "Ft", Placement.Right, true);
    public static final PoiCurrency PLN = new PoiCurrency("PLN", "PLN", "zł", Placement.Right, true);
    public static final PoiCurrency SEK = new PoiCurrency("SEK", "kr", "kr", Placement.Right, true);
    public static final PoiCurrency CHF = new PoiCurrency("CHF", "CHF", "CHF", Placement.Right, true);
    public static final PoiCurrency DKK = new PoiCurrency("DKK", "kr.", "kr.", Placement.Right, true);
    public static final PoiCurrency HRK = new PoiCurrency("HRK", "kn", "kn", Placement.Right, true);
    public static final PoiCurrency ISK = new PoiCurrency("ISK", "kr", "kr", Placement.Right, true);
    public static final PoiCurrency RON = new PoiCurrency("RON", "lei", "lei", Placement.Right, true);
    /**
     * NOK keeps the symbol on the left but still adds a space, giving "kr 100".
     */
    public static final PoiCurrency NOK = new PoiCurrency("NOK", "kr", "kr", Placement.Left, true);

    /**
     * Lookups return the first entry with a matching code, so each ISO code must appear only once
     * here.
     */
    private static final PoiCurrency[] KNOWN_CURRENCIES = {
            // North America
            USD,
            CAD,
            MXN,
            EUR,
            GBP,
            // EU countries (support native currency)
            BGN,
            CZK,
            HUF,
            PLN,
            SEK,
            CHF,
            DKK,
            HRK,
            ISK,
            RON,
            NOK
    };
    
    private SupportedCurrency()
    {
    }
    
    public static PoiCurrency getCurrencyFromIsoCodeOrNull(final String isoCode)
    {
        // Null and empty codes return null without scanning.
        if (isoCode == null || isoCode.isEmpty())
        {
            return null;
        }
        // English-locale upper-casing keeps the match independent of the default locale, so "chf"
        // matches CHF on any system.
        final String upper = isoCode.toUpperCase(Locale.ENGLISH);
        for (PoiCurrency poiCurrency : SupportedCurrency.values())
        {
            if (poiCurrency.getIsoCode().equals(upper))
            {
                return poiCurrency;
            }
        }
        return null;
    }
    
    public static PoiCurrency getCurrencyFromIsoCode(final String isoCode)
    {
        PoiCurrency currency = SupportedCurrency.getCurrencyFromIsoCodeOrNull(isoCode);
        // Any code not in the list, including null and empty, becomes USD, e.g. "JPY" gives USD.
        return currency == null ? SupportedCurrency.USD : currency;
    }
    
    public static PoiCurrency[] values()
    {
        // The copy is shallow: each call returns a new array, but its elements are the same shared
        // constants.
        return KNOWN_CURRENCIES.clone();
    }
}
