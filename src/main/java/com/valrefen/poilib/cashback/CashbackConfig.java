/*
 * Holds the four AID lists that CashbackHelper chooses between by two flags: whether the payment
 * has a positive base amount and whether the issuer and terminal country codes match.
 * CashbackHelper removes spaces from each entry, upper-cases it and matches it as a prefix of the
 * card's AID, so "A000000003" covers every AID that starts with it. The arrays are kept and
 * returned as given, with no copy, and a null array means no AID qualifies for that case.
 */
package com.valrefen.poilib.cashback;

/**
 * The card applications (AIDs, hex) that may be given cashback, with and without a purchase,
 * for cards of the terminal's country (domestic) and others (international).
 */
public class CashbackConfig {
    private final String[] withPurchaseDomesticAids;
    private final String[] withPurchaseInternationalAids;
    private final String[] withoutPurchaseDomesticAids;
    private final String[] withoutPurchaseInternationalAids;

    public CashbackConfig(final String[] withPurchaseDomesticAids,
                          final String[] withPurchaseInternationalAids,
                          final String[] withoutPurchaseDomesticAids,
                          final String[] withoutPurchaseInternationalAids) {
        this.withPurchaseDomesticAids = withPurchaseDomesticAids;
        this.withPurchaseInternationalAids = withPurchaseInternationalAids;
        this.withoutPurchaseDomesticAids = withoutPurchaseDomesticAids;
        this.withoutPurchaseInternationalAids = withoutPurchaseInternationalAids;
    }

    public String[] getWithPurchaseDomesticAids() {
        return withPurchaseDomesticAids;
    }

    public String[] getWithPurchaseInternationalAids() {
        return withPurchaseInternationalAids;
    }

    public String[] getWithoutPurchaseDomesticAids() {
        return withoutPurchaseDomesticAids;
    }

    public String[] getWithoutPurchaseInternationalAids() {
        return withoutPurchaseInternationalAids;
    }
}
